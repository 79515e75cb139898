/*
 * Builds the equipment search form: a type spinner, a state spinner, a label-status spinner, and
 * mark and model text that follows the chosen type. onViewCreated caches the views and attaches
 * FindEquPresenter. fillFilterData, reached through IFindEqu, then installs the adapters, the type
 * selection listener and the search handler, so the search button does nothing until that call. A
 * search sends the type id, a state id mapped through the filter, and the label spinner's raw
 * position to presenter.onSearchClick. The nested SpinnerAdapterForFind uses the same
 * placeholder-shifted indexing as CustomSpinnerAdapter and adds a lookup of the type id.
 */
package ru.c17.dcu.view.fragments.admin

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope

import java.text.Collator
import java.util.Locale

import ru.c17.dcu.R
import ru.c17.dcu.model.MEquFilter
import ru.c17.dcu.model.MEquParams
import ru.c17.dcu.presenter.admin.FindEquPresenter
import ru.c17.dcu.view.LogoHost

class FindEquFragment : Fragment(), View.OnClickListener, IFindEqu, LogoHost {

    private val presenter = FindEquPresenter(lifecycleScope)

    private lateinit var spEquFindType: Spinner
    private lateinit var spEquFindLabelStatus: Spinner
    private lateinit var spEquFindStatus: Spinner

    internal lateinit var tvMarkFind: TextView
    internal lateinit var tvModelFind: TextView

    private lateinit var bEquFindSearch: View

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_equ_find, container, false)
    }

    override fun setLogoVisible(visible: Boolean) {
        val logo = view?.findViewById<View>(R.id.ivEquFindLogo) ?: return
        logo.visibility = if (visible) View.VISIBLE else View.INVISIBLE
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.fabEquFindExit).setOnClickListener(this)

        // These lateinit fields are filled before presenter.take, so they are already set when the
        // presenter is attached.
        spEquFindType = requireView().findViewById<Spinner>(R.id.spEquFindType)

        spEquFindStatus = requireView().findViewById<Spinner>(R.id.spEquFindStatus)
        spEquFindLabelStatus = requireView().findViewById<Spinner>(R.id.spEquFindLabelStatus)

        tvMarkFind = requireView().findViewById<TextView>(R.id.tvMarkFind)
        tvModelFind = requireView().findViewById<TextView>(R.id.tvModelFind)

        bEquFindSearch = requireView().findViewById<View>(R.id.bEquFindSearch)

        presenter.take(this)
    }

    override fun onDestroyView() {
        presenter.remove()
        super.onDestroyView()
    }

    override fun onClick(view: View) {
        presenter.onClick(view.id, view.tag)
    }

    override fun fillFilterData(filter: MEquFilter) {
        val typeParams = filter.typeParams
        // Sorts a copy by name with a collator for the default locale, so names follow that
        // language's ordering rules rather than raw char codes; a new collator is created for each
        // comparison.
        val list = typeParams.sortedWith { item1, item2 ->
            val collator = Collator.getInstance(Locale.getDefault())
            collator.compare(item1.name, item2.name)
        }

        // Passing true adds the placeholder row, so list index i appears at spinner position i +
        // 1.
        val adapter = SpinnerAdapterForFind(requireContext(), list, true)


        spEquFindType.adapter = adapter
        spEquFindType.tag = filter

        spEquFindType.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Selecting any row, including the placeholder, marks the adapter as selected,
                // after which its getView stops forcing the placeholder text.
                adapter.onItemSelected()
                val adjustedPosition = if (adapter.needDefaultItem) position - 1 else position
                // Position 3 maps to list[2] and fills model and mark from that type; position 0
                // with the placeholder clears both fields.
                if (adjustedPosition >= 0 && adjustedPosition < list.size) {
                    val item = list[adjustedPosition]
                    tvModelFind.text = item.tmodel
                    tvMarkFind.text = item.tmark
                } else if (adapter.needDefaultItem && position == 0) {
                    tvModelFind.text = ""
                    tvMarkFind.text = ""
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        bEquFindSearch.setOnClickListener {
            // The placeholder, or no selection at all (position -1 shifts to -2), yields null;
            // null and non-positive ids are both sent as -1.
            var selectedTypeId = adapter.getSelectedItemId(spEquFindType.selectedItemPosition)
            if (selectedTypeId == null || selectedTypeId <= 0) {
                selectedTypeId = -1
            }
            // The state is turned into an id through the filter, while the label status goes as
            // the bare spinner position.
            presenter.onSearchClick(selectedTypeId,
                filter.getStateId(spEquFindStatus.selectedItemPosition),
                spEquFindLabelStatus.selectedItemPosition)
        }

        spEquFindStatus.adapter = ArrayAdapter(requireContext(), R.layout.item_spinner2,
            filter.getStates(requireContext())).apply {
            setDropDownViewResource(R.layout.item_spinner2)
        }
        spEquFindStatus.visibility = View.VISIBLE
        // The state spinner starts on its first entry.
        spEquFindStatus.setSelection(0)

        spEquFindLabelStatus.adapter = ArrayAdapter(requireContext(), R.layout.item_spinner2,
            filter.getLabels(requireContext())).apply {
            setDropDownViewResource(R.layout.item_spinner2)
        }
        spEquFindLabelStatus.visibility = View.VISIBLE
        // The label status spinner starts on its second entry, at index 1.
        spEquFindLabelStatus.setSelection(1)

        // Made visible only after every adapter and handler above is in place.
        requireView().findViewById<View>(R.id.bEquFindSearch).visibility = View.VISIBLE
    }

    // When needDefaultItem is set, position 0 holds the "select type" placeholder and items start at 1
    class SpinnerAdapterForFind(
        context: Context,
        private val items: List<MEquParams.MEquParamsTypesItem>,
        val needDefaultItem: Boolean
    ) : ArrayAdapter<String>(context, R.layout.item_spinner2) {

        /**
         * Counts the items plus one row for the placeholder when needDefaultItem is set.
         */
        override fun getCount(): Int {
            return items.size + if (needDefaultItem) 1 else 0
        }

        override fun getItem(position: Int): String {
            val adjustedPosition = if (needDefaultItem) position - 1 else position
            return when {
                needDefaultItem && position == 0 -> context.getString(R.string.select_equ_type)
                // The base adapter reads this text for each row, so the closed spinner shows tname
                // when present, otherwise name.
                adjustedPosition >= 0 && adjustedPosition < items.size -> items[adjustedPosition].tname ?: items[adjustedPosition].name
                else -> ""
            }!!
        }

        private var isSelectionMade = false

        /**
         * Only the placeholder row is overridden, and only before any selection; every other row
         * keeps the text the base adapter took from getItem.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view = super.getView(position, convertView, parent)
            if (position == 0 && needDefaultItem && !isSelectionMade) {
                (view as? TextView)?.text = context.getString(R.string.select_equ_type)
            }
            return view
        }

        /**
         * The open list shows name only, unlike getItem, which prefers tname.
         */
        override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view = super.getDropDownView(position, convertView, parent)
            val adjustedPosition = if (needDefaultItem) position - 1 else position

            if (position == 0 && needDefaultItem) {
                (view as? TextView)?.text = context.getString(R.string.select_equ_type)
            } else if (adjustedPosition >= 0 && adjustedPosition < items.size) {
                (view as? TextView)?.text = items[adjustedPosition].name
            }

            return view
        }

        fun onItemSelected() {
            isSelectionMade = true
            notifyDataSetChanged()
        }

        /**
         * Returns the id of the type at the shifted position, or null for the placeholder and
         * out-of-range positions; with the placeholder, position 1 gives items[0].id.
         */
        fun getSelectedItemId(position: Int): Long? {
            val adjustedPosition = if (needDefaultItem) position - 1 else position
            return if (adjustedPosition >= 0 && adjustedPosition < items.size) {
                items[adjustedPosition].id
            } else {
                null
            }
        }
    }


    companion object {
        const val TAG = "equ-find"
    }
}
