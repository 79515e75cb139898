#!/usr/bin/env python3
"""Build step (exec-maven-plugin, generate-sources): copies the sources that are in the build, unpacks the AARs that maven-dependency-plugin copied,
puts their classes on the class path (target/classes, test AARs in target/test-classes), makes R and the
resource apk with Debian's aapt v1, and writes Robolectric's test_config.properties."""
import glob, os, re, shutil, subprocess, sys, zipfile

framework, target = sys.argv[1], sys.argv[2]
out_of_build = {x.strip() for x in (sys.argv[3] if len(sys.argv) > 3 else "").split(",") if x.strip()}
root = os.getcwd()

src, src_in = os.path.join(root, "src/main/java"), os.path.join(target, "src-in")
shutil.rmtree(src_in, ignore_errors=True)
for d, _, files in os.walk(src):
    for n in files:
        rel = os.path.relpath(os.path.join(d, n), src)
        if rel not in out_of_build:
            os.makedirs(os.path.join(src_in, os.path.dirname(rel)), exist_ok=True)
            shutil.copy2(os.path.join(d, n), os.path.join(src_in, rel))
classes, test_classes = os.path.join(target, "classes"), os.path.join(target, "test-classes")
res_copies = os.path.join(target, "aar-res")
shutil.rmtree(res_copies, ignore_errors=True)
for d in (classes, test_classes, res_copies):
    os.makedirs(d, exist_ok=True)


def unpack_jar(data, dest):
    import io
    with zipfile.ZipFile(io.BytesIO(data)) as jar:
        for n in jar.namelist():
            if n.endswith("/") or n.startswith("META-INF/") and not (n.startswith("META-INF/services/") or n.endswith(".kotlin_module")):
                continue
            out = os.path.join(dest, n)
            os.makedirs(os.path.dirname(out), exist_ok=True)
            with open(out, "wb") as f:
                f.write(jar.read(n))


def fix_xml(path, layout):
    with open(path, encoding="utf-8") as f:
        s = f.read()
    o = s
    s = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', s)
    s = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r'\1', s)
    s = re.sub(r'<attr format="[^"]*"\s+(name="android:[^"]+")', r'<attr \1', s)
    s = re.sub(r'<dimen name="([^"]+)">([0-9.]+%)</dimen>', r'<item type="dimen" format="fraction" name="\1">\2</item>', s)
    if layout:
        s = s.replace('"@id/', '"@+id/')
    if s != o:
        with open(path, "w", encoding="utf-8") as f:
            f.write(s)


main = {os.path.basename(p) for p in glob.glob(os.path.join(target, "aars/main/*.aar"))}
res_dirs, packages = [], []
for aar in sorted(glob.glob(os.path.join(target, "aars/test/*.aar"))):
    name = os.path.basename(aar)
    is_main = name in main
    with zipfile.ZipFile(aar) as z:
        names = z.namelist()
        dest = classes if is_main else test_classes
        for n in names:
            if n == "classes.jar" or (n.startswith("libs/") and n.endswith(".jar")):
                unpack_jar(z.read(n), dest)
        if not is_main or not any(n.startswith("res/") and not n.endswith("/") for n in names):
            continue
        out = os.path.join(res_copies, name[:-4])
        for n in names:
            if not n.startswith("res/") or n.endswith("/") or re.match(r"res/[^/]*-v3\d[/-]", n):
                continue
            p = os.path.join(out, n)
            os.makedirs(os.path.dirname(p), exist_ok=True)
            with open(p, "wb") as f:
                f.write(z.read(n))
            if p.endswith(".xml"):
                fix_xml(p, "/layout" in n)
        pkg = re.search(r'package="([^"]+)"', z.read("AndroidManifest.xml").decode())
        res_dirs.append(os.path.join(out, "res"))
        if pkg and pkg.group(1) not in ("androidx.viewpager", "com.k17.boxlibusbttyio"):
            packages.append(pkg.group(1))

gen = os.path.join(target, "generated-sources/r")
shutil.rmtree(gen, ignore_errors=True)
os.makedirs(gen)
manifest = os.path.join(root, "src/main/AndroidManifest.xml")
apk = os.path.join(target, "resources.ap_")
cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors", "-M", manifest, "-I", framework,
       "-S", os.path.join(root, "src/main/res")]
for d in res_dirs:
    cmd += ["-S", d]
if os.path.isdir(os.path.join(root, "src/main/assets")):
    cmd += ["-A", os.path.join(root, "src/main/assets")]
cmd += ["-J", gen, "-F", apk, "--custom-package", "ru.c17.dcu", "--extra-packages", ":".join(sorted(set(packages)))]
subprocess.run(cmd, check=True)

cfg = os.path.join(target, "test-config/com/android/tools")
os.makedirs(cfg, exist_ok=True)
with open(os.path.join(cfg, "test_config.properties"), "w") as f:
    f.write(f"android_merged_manifest={manifest}\nandroid_resource_apk={apk}\nandroid_custom_package=ru.c17.dcu\n")
