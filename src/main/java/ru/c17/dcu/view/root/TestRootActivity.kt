/*
 * Subclasses RootActivity with no added members, so it behaves exactly like RootActivity.
 */
package ru.c17.dcu.view.root

class TestRootActivity : RootActivity()
