/*
 * Shows a single message screen whose text is pushed by the presenter through fillText, with an
 * exit button whose visibility the presenter also controls. The view is inflated first.
 * onViewCreated then wires the exit button and hands the fragment to the presenter, and
 * onDestroyView releases the presenter. Button clicks go to the presenter with the view's id and
 * tag.
 */
package ru.c17.dcu.view.fragments.worker

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import ru.c17.dcu.R
import ru.c17.dcu.presenter.AddItemWorkerPresenter
import ru.c17.dcu.view.LogoHost

class AddItemWorkerFragment : Fragment(), View.OnClickListener, IAddItemWorker, LogoHost {
    private val presenter = AddItemWorkerPresenter(lifecycleScope)
    private lateinit var fabAddItemAndCloseCellExit: View

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        return inflater.inflate(R.layout.fragment_add_item_and_close_cell, container, false)
    }

    override fun setLogoVisible(visible: Boolean) {
        val root = view ?: return
        val logo = root.findViewById<View?>(R.id.ivLogo) ?: return
        logo.visibility = if (visible) View.VISIBLE else View.INVISIBLE
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Assigned before presenter.take so that a hideBackButton call made during take finds the
        // field set.
        fabAddItemAndCloseCellExit = view.findViewById(R.id.fabAddItemAndCloseCellExit)
        fabAddItemAndCloseCellExit.setOnClickListener(this)

        presenter.take(this)
    }

    override fun onDestroyView() {
        // Released before super so the presenter lets go of the fragment while its views still
        // exist.
        presenter.remove()
        super.onDestroyView()
    }

    override fun onClick(v: View){
        presenter.onClick(v.id, v.tag)
    }

    /**
     * Uses safe calls, so text pushed while there is no view is dropped without error.
     */
    override fun fillText(text: String) {
        view?.findViewById<TextView>(R.id.tvNeedCloseCellMessage)?.text = text
    }
    /**
     * Despite the name, true makes the exit button visible and false hides it.
     */
    override fun hideBackButton(isDiagnostic: Boolean) {
        if (!isDiagnostic)
            fabAddItemAndCloseCellExit.visibility = View.GONE
        else
            fabAddItemAndCloseCellExit.visibility = View.VISIBLE
    }


    companion object {
        /**
         * Tag string for this fragment.
         */
        const val TAG = "add-item-close"
    }
}
