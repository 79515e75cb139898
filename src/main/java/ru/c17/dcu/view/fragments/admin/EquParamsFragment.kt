/*
 * A Fragment that shows one equipment record for creating, viewing or editing, and serves as the
 * passive view for EquParamsPresenter. onViewCreated binds the widgets and then hands the fragment
 * to presenter.take, and onDestroyView releases it through presenter.remove. Clicks pass only the
 * view id and tag to the presenter, which calls back setMode, fillEquParams, showDialog,
 * fillEquFromFields and the getters. fillEquParams stores the MEquParams object in the spinner
 * tags and fillEquFromFields reads it back, so fillEquParams must run first. Both methods sort the
 * types the same way so that spinner positions map to the same items.
 */
package ru.c17.dcu.view.fragments.admin

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import java.text.Collator
import java.util.Locale
import ru.c17.dcu.R
import ru.c17.dcu.model.MEquParams
import ru.c17.dcu.model.MEquipment
import ru.c17.dcu.presenter.admin.EquParamsPresenter
import ru.c17.dcu.view.LogoHost

// Добавление и редактирование оборудования.
class EquParamsFragment : Fragment(), View.OnClickListener, IEquParams, LogoHost {
    /**
     * Mode codes stored in mode by setMode; each one picks which single action button is shown.
     */
    companion object {
        const val TAG = "equ-params"
        const val EDIT_EQU_MODE = 2
        const val SHOW_EQU_MODE = 1
        const val NEW_EQU_MODE = 0
    }

    /**
     * Built when the fragment is constructed, with the fragment's lifecycleScope, so the
     * presenter's coroutines follow the fragment's lifecycle rather than its view's.
     */
    private val presenter = EquParamsPresenter(lifecycleScope)
    private lateinit var etEquParamsLabel:EditText
    private lateinit var etEquParamsSer:EditText
    private lateinit var etEquParamsInv:EditText
    private lateinit var etEquParamsMac:EditText
    private lateinit var spEquParamsType:Spinner
    private lateinit var spEquParamsStage:Spinner
    private lateinit var spEquParamsBlock:Spinner
    private lateinit var bEquParamsCreate:Button
    private lateinit var bEquParamsEdit:Button
    private lateinit var bEquParamsSave:Button
    /**
     * Model and mark labels, filled from the chosen type by the type spinner listener and set
     * directly by setType.
     */
    lateinit var tvModel:TextView
    lateinit var tvMark:TextView
    /**
     * The message currently open, kept so that a new message or destroying the view can dismiss
     * it.
     */
    private var dialog: Dialog? = null
    /**
     * The last value passed to setMode, returned by getMode; the initial 0 equals NEW_EQU_MODE.
     */
    private var mode = 0


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_equ_params, container, false)
    }

    override fun setLogoVisible(visible: Boolean) {
        // The safe calls make this a no-op when no view exists; INVISIBLE keeps the logo's layout
        // space.
        view?.findViewById<View>(R.id.ivEquParamsLogo)?.visibility = if (visible) View.VISIBLE else View.INVISIBLE
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The exit button and the create, edit and save buttons all go through onClick to the
        // presenter.
        view.findViewById<View>(R.id.fabEquParamsExit).setOnClickListener(this)
        etEquParamsLabel = view.findViewById(R.id.etEquParamsLabel)
        etEquParamsSer = view.findViewById(R.id.etEquParamsSer)
        etEquParamsInv = view.findViewById(R.id.etEquParamsInv)
        etEquParamsMac = view.findViewById(R.id.etEquParamsMac)
        bEquParamsCreate = view.findViewById(R.id.bEquParamsCreate)
        bEquParamsCreate.setOnClickListener(this)
        bEquParamsEdit = view.findViewById(R.id.bEquParamsEdit)
        bEquParamsEdit.setOnClickListener(this)
        bEquParamsSave = view.findViewById(R.id.bEquParamsSave)
        bEquParamsSave.setOnClickListener(this)
        spEquParamsType = view.findViewById(R.id.spEquParamsType)
        spEquParamsStage = view.findViewById(R.id.spEquParamsStage)
        spEquParamsBlock = view.findViewById(R.id.spEquParamsBlock)
        tvModel = view.findViewById(R.id.tvModel)
        tvMark = view.findViewById(R.id.tvMark)
        // Called last, so the presenter can use every lateinit widget as soon as it gets the view.
        presenter.take(this)
    }

    override fun onDestroyView() {
        // This pairs with presenter.take in onViewCreated. The presenter drops this view before
        // the views are destroyed. A message still open goes with the view.
        presenter.remove()
        dialog?.dismiss()
        super.onDestroyView()
    }

    override fun onClick(v: View) {
        // The presenter tells the buttons apart only by id; the tag goes along unchanged.
        presenter.onClick(v.id,v.tag)
    }

    // Установить доступность всех полей.
    private fun setFieldEnable(state: Boolean) {
        // For the four text fields, enabled and focusable both follow state. The spinners only
        // follow state in isEnabled and are always made non-focusable.
        etEquParamsLabel.isEnabled = state
        etEquParamsSer.isEnabled = state
        etEquParamsInv.isEnabled = state
        etEquParamsMac.isEnabled = state
        etEquParamsLabel.isFocusable = state
        etEquParamsSer.isFocusable = state
        etEquParamsInv.isFocusable = state
        etEquParamsMac.isFocusable = state
        etEquParamsLabel.isFocusableInTouchMode = state
        etEquParamsSer.isFocusableInTouchMode = state
        etEquParamsInv.isFocusableInTouchMode = state
        etEquParamsMac.isFocusableInTouchMode = state
        spEquParamsType.isEnabled = state
        spEquParamsType.isFocusable = false
        spEquParamsType.isFocusableInTouchMode = false
        spEquParamsStage.isEnabled = state
        spEquParamsStage.isFocusable = false
        spEquParamsStage.isFocusableInTouchMode = false
        spEquParamsBlock.isEnabled = state
        spEquParamsBlock.isFocusable = false
        spEquParamsBlock.isFocusableInTouchMode = false
        // Only when enabling; requireView throws if there is no view at this point.
        if (state) requireView().requestFocus()
    }

    override fun setMode(mode: Int) {
        this.mode = mode
        // A value other than the three constants is stored but changes no buttons or fields.
        when(mode) {
            NEW_EQU_MODE -> {
                bEquParamsCreate.visibility = View.VISIBLE
                bEquParamsEdit.visibility = View.GONE
                bEquParamsSave.visibility = View.GONE
                setFieldEnable(true)
            }
            SHOW_EQU_MODE -> {
                bEquParamsCreate.visibility = View.GONE
                bEquParamsEdit.visibility = View.VISIBLE
                bEquParamsSave.visibility = View.GONE
                setFieldEnable(false)
            }
            EDIT_EQU_MODE -> {
                bEquParamsCreate.visibility = View.GONE
                bEquParamsEdit.visibility = View.GONE
                bEquParamsSave.visibility = View.VISIBLE
                setFieldEnable(true)
            }
        }
    }

    // Вывести сообщение.
    override fun showDialog(str: String) {
        // Closes any earlier message first, so at most one is open and the field always refers to
        // it.
        dialog?.dismiss()
        val inflater = LayoutInflater.from(requireActivity()) // Определяем внешний вид диалога.
        val dialogMessage = inflater.inflate(R.layout.dialog_message_single_button, null)
        val tvDialogTitle = dialogMessage.findViewById<TextView>(R.id.tvDialogTitle)
        val tvDialogMessage = dialogMessage.findViewById<TextView>(R.id.tvDialogMessage)
        val btnOk = dialogMessage.findViewById<Button>(R.id.btnOk)
        tvDialogTitle.text = getString(R.string.app_name)
        tvDialogMessage.text = str
        // Not cancelable, so only the OK button closes it; the listener captures this local
        // dialog, not the field.
        val dialog = AlertDialog.Builder(requireActivity(),R.style.TransparentDialog).setView(dialogMessage).setCancelable(false).create()
        btnOk.setOnClickListener{dialog.dismiss()}
        this.dialog = dialog
        dialog.show()
    }

    // Получить текстовое значение наименования оборудования
    override fun getLabelText():String {
        // Surrounding spaces are trimmed, so "  A1 " comes back as "A1".
        return etEquParamsLabel.text.toString().trim()
    }

    // Получить текстовое значение серийного номера оборудования
    override fun getSerialText():String {
        return etEquParamsSer.text.toString().trim()
    }

    // Получить выбранный в списке тип оборудования.
    override fun getSelectedType():MEquParams.MEquParamsTypesItem? {
        // Before fillEquParams installs a CustomSpinnerAdapter the adapter is null, and this
        // returns null.
        val adapter = spEquParamsType.adapter
        if (adapter is CustomSpinnerAdapter) {
            val selectedPos = spEquParamsType.selectedItemPosition
            return adapter.getSelectedItem(selectedPos)
        }
        return null
    }

    // Получить выбранный в списке уровень (этаж).
    override fun getSelectedStage():Any? {
        // Returns the raw selected object, or null when the spinner has no adapter or no items.
        return spEquParamsStage.selectedItem
    }

    // Получить выбранный в списке отсек (корпус, блок).
    override fun getSelectedBlock():Any? {
        return spEquParamsBlock.selectedItem
    }

    override fun getMode():Int {
        return mode
    }

    override fun setLabel(label: String) {
        etEquParamsLabel.setText(label)
    }

    // Заполнить поля данными
    override fun fillEquParams(params:MEquParams,equ:MEquipment?) {
        // Types are ordered by name using the default locale's collation; fillEquFromFields
        // repeats this sort so positions match.
        val sortedTypes = params.types.sortedWith { a1:MEquParams.MEquParamsTypesItem,a2:MEquParams.MEquParamsTypesItem -> Collator.getInstance(Locale.getDefault()).compare(a1.name,a2.name) }
        val adapterType = CustomSpinnerAdapter(requireContext(),sortedTypes,true)
        spEquParamsType.adapter = adapterType
        // The tag keeps params for fillEquFromFields.
        spEquParamsType.tag = params
        spEquParamsType.onItemSelectedListener = object : AdapterView.OnItemSelectedListener  {
            override fun onNothingSelected(parent: AdapterView<*>?) { }
            override fun onItemSelected(parent: AdapterView<*>?,view: View?,position: Int,id: Long) {
                adapterType.onItemSelected()
                // With needDefaultItem, position 0 is the placeholder and position n maps to
                // sortedTypes[n-1]; for example, position 3 shows the model and mark of
                // sortedTypes[2], and position 0 clears both labels.
                val adjustedPosition = if (adapterType.needDefaultItem) position - 1 else position
                if (adjustedPosition >= 0 && adjustedPosition < sortedTypes.size) {
                    val item = sortedTypes[adjustedPosition]
                    tvModel.text = item.tmodel
                    tvMark.text = item.tmark
                }
                if (adapterType.needDefaultItem) {
                    if (position == 0) {
                        tvModel.text = ""
                        tvMark.text = ""
                    }
                }
            }
        }
        if (equ != null) {
            etEquParamsLabel.setText(equ.label)
            etEquParamsSer.setText(equ.ser_num)
            etEquParamsInv.setText(equ.inv_num)
            etEquParamsMac.setText(equ.mac)
            // When a record is given, its type's position is looked up. The selection is applied
            // after 300 ms and fires the listener above, which fills the model and mark.
            val typePos = params.findTypePosById(true,equ.tid)
            spEquParamsType.postDelayed({spEquParamsType.setSelection(typePos,false)},300)
        }

        val adapterBlock = ArrayAdapter(requireContext(),R.layout.item_spinner2,params.getBlocs(true,requireContext()))
        adapterBlock.setDropDownViewResource(R.layout.item_spinner2)
        spEquParamsBlock.adapter = adapterBlock // Заполняем список "Корпуса"
        spEquParamsBlock.tag = params
        // Position 0 is selected when there is no record or the record has no block id.
        spEquParamsBlock.setSelection(if (equ != null && equ.mark_bid != null) params.findBlockPosById(equ.mark_bid!!) else 0)
    }

    // Заполнить оборудование данными из полей.
    override fun fillEquFromFields(equ:MEquipment):MEquipment? {
        // The cast throws if fillEquParams has not yet stored params in the tag.
        val params = spEquParamsType.tag as MEquParams

        val sortedTypes = params.types.sortedWith { a1:MEquParams.MEquParamsTypesItem,a2:MEquParams.MEquParamsTypesItem -> Collator.getInstance(Locale.getDefault()).compare(a1.name,a2.name) }
        val positionInList = spEquParamsType.selectedItemPosition

        // Если выбрана нулевая строка в списке, то ничего не сохраняем.
        if (positionInList==0 && spEquParamsType.adapter is CustomSpinnerAdapter && (spEquParamsType.adapter as CustomSpinnerAdapter).needDefaultItem) return null
        val adapter = spEquParamsType.adapter
        var itemPos = positionInList
        // Removes the placeholder offset. For example, position 2 with needDefaultItem gives
        // itemPos 1, that is sortedTypes[1]; getOrNull then yields null for any out-of-range
        // position.
        if (adapter is CustomSpinnerAdapter && adapter.needDefaultItem) itemPos--
        val selectedEquType = sortedTypes.getOrNull(itemPos)
        // A null result tells the caller that nothing was filled.
        if (selectedEquType == null) return null
        // The type's tname is used when present, otherwise its name.
        equ.tname = selectedEquType.tname ?: selectedEquType.name
        equ.tid = selectedEquType.id
        // Text is trimmed the same way as in getLabelText and getSerialText.
        equ.label = etEquParamsLabel.text.toString().trim()
        equ.mac = etEquParamsMac.text.toString().trim()
        equ.inv_num = etEquParamsInv.text.toString().trim()
        equ.ser_num = etEquParamsSer.text.toString().trim()
        // If no block matches the position, mark_bid and mark_sid on equ keep their earlier
        // values; equ is changed in place and the same object is returned.
        val mark = params.findBlockByPos(spEquParamsBlock.selectedItemPosition)
        if (mark != null) {
            equ.mark_bid = mark.id
            equ.mark_sid = mark.stageId
        }
        return equ
    }

    override fun setType(equ:String) {
        // Writes the given text to the model label, which is the same view the type listener
        // fills.
        tvModel.text = equ
    }
}
