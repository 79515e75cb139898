/*
 * Fragment for the admin root menu that registers the exit button and seven menu rows as click
 * sources and hands each click's id and tag to an AdminPresenter. The presenter is bound in
 * onViewCreated and released in onDestroyView. It drives the screen through three update methods,
 * one for each mode the screen can show. All three write the lock count, and none of them sets a
 * row to hidden. Once shown, a row therefore stays visible across later updates. Only the tools
 * container switches between visible and invisible.
 */
package ru.c17.dcu.view.fragments.admin

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import ru.c17.dcu.R
import ru.c17.dcu.presenter.admin.AdminPresenter
import ru.c17.dcu.view.LogoHost

class AdminFragment : Fragment(), View.OnClickListener, IAdmin, LogoHost {

    /**
     * A public, mutable field, so the presenter can be replaced from outside. It is created with
     * the fragment's lifecycleScope at construction.
     */
    var presenter: AdminPresenter = AdminPresenter(lifecycleScope)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_admin, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Each registered view sends its own id, so the presenter can tell the eight sources apart
        // in onClick.
        view.findViewById<View>(R.id.fabRootExitFromAdmin).setOnClickListener(this)
        view.findViewById<View>(R.id.llRootBusy).setOnClickListener(this)
        view.findViewById<View>(R.id.llRootFree).setOnClickListener(this)
        view.findViewById<View>(R.id.llRootNotWorking).setOnClickListener(this)
        view.findViewById<View>(R.id.llStoragePack).setOnClickListener(this)
        view.findViewById<View>(R.id.llRootSettings).setOnClickListener(this)
        view.findViewById<View>(R.id.llRootService).setOnClickListener(this)
        view.findViewById<View>(R.id.llRootLock).setOnClickListener(this)
        presenter.take(this)
    }

    override fun setLogoVisible(visible: Boolean) {
        // INVISIBLE keeps the logo's space in the layout.
        view?.findViewById<View>(R.id.imageView2)?.apply {
            visibility = if (visible) View.VISIBLE else View.INVISIBLE
        }
    }

    override fun onDestroyView() {
        presenter.remove()
        super.onDestroyView()
    }

    override fun onClick(v: View) {
        presenter.onClick(v.id, v.tag)
    }

    /**
     * The tools mode fills all four counters and shows every tools row plus their container. The
     * storage pack row is not touched here, so it keeps whatever state it already had.
     */
    override fun updateToolsButtonNames(busy: String, free: String, notWorking: String, lock: String) {
        view?.findViewById<TextView>(R.id.tvRootLockCount)?.setText(lock)
        view?.findViewById<TextView>(R.id.tvRootBusyCount)?.setText(busy)
        view?.findViewById<TextView>(R.id.tvRootFreeCount)?.setText(free)
        view?.findViewById<TextView>(R.id.tvRootNotWorkingCount)?.setText(notWorking)
        view?.findViewById<View>(R.id.llRootBusy)?.visibility = View.VISIBLE
        view?.findViewById<View>(R.id.llRootFree)?.visibility = View.VISIBLE
        view?.findViewById<View>(R.id.llRootNotWorking)?.visibility = View.VISIBLE
        view?.findViewById<View>(R.id.llRootSettings)?.visibility = View.VISIBLE
        view?.findViewById<View>(R.id.llRootLock)?.visibility = View.VISIBLE
        view?.findViewById<View>(R.id.llRootService)?.visibility = View.VISIBLE
        view?.findViewById<View>(R.id.llAdminToolsButtonContainer)?.visibility = View.VISIBLE
    }

    /**
     * The products mode writes only the lock count and shows settings, lock, service and storage
     * pack. The tools container is made INVISIBLE rather than GONE, so it keeps its space in the
     * layout.
     */
    override fun updateProductsButtonNames(lock: String) {
        view?.findViewById<TextView>(R.id.tvRootLockCount)?.setText(lock)
        view?.findViewById<View>(R.id.llRootSettings)?.visibility = View.VISIBLE
        view?.findViewById<View>(R.id.llRootLock)?.visibility = View.VISIBLE
        view?.findViewById<View>(R.id.llRootService)?.visibility = View.VISIBLE
        view?.findViewById<View>(R.id.llStoragePack)?.visibility = View.VISIBLE
        view?.findViewById<View>(R.id.llAdminToolsButtonContainer)?.visibility = View.INVISIBLE
    }

    /**
     * The offline mode shows the offline image and the same rows as the products mode except
     * storage pack, with the tools container left invisible. The offline image's id is looked up
     * as an ImageView.
     */
    override fun updateOfflineButtonNames(lock: String) {
        view?.findViewById<ImageView>(R.id.tvOffline)?.visibility = View.VISIBLE
        view?.findViewById<TextView>(R.id.tvRootLockCount)?.setText(lock)
        view?.findViewById<View>(R.id.llRootSettings)?.visibility = View.VISIBLE
        view?.findViewById<View>(R.id.llRootLock)?.visibility = View.VISIBLE
        view?.findViewById<View>(R.id.llRootService)?.visibility = View.VISIBLE
        view?.findViewById<View>(R.id.llAdminToolsButtonContainer)?.visibility = View.INVISIBLE
    }

    companion object {
        const val TAG = "admin"
    }
}
