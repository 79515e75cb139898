/*
 * Login screen that collects host, login and password and passes every button click to
 * AuthPresenter, which drives the screen back through the IAuth callbacks. After authentication,
 * showStages slides the credential controls to the left one after another and then reveals a stage
 * list and the block list of the selected stage. resetContainerState reverses this and slides the
 * fields back in. Autologin mode locks the inputs and shows a break button. presenter.take runs
 * only after every lateinit view is assigned, because callbacks such as EnAutologin write to those
 * fields.
 */
package ru.c17.dcu.view.auth

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.text.InputType
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ru.c17.dcu.R
import ru.c17.dcu.model.MBlock
import ru.c17.dcu.model.MStage
import ru.c17.dcu.presenter.AuthPresenter
import ru.c17.dcu.view.DecorDialogActivity
import ru.c17.dcu.view.adapter.BlockAdapter
import ru.c17.dcu.view.adapter.StageAdapter
import ru.c17.dcu.view.root.RootActivity

class AuthActivity : DecorDialogActivity(), IAuth, View.OnClickListener {
    /**
     * Built with the activity's lifecycleScope, so any coroutine the presenter launches there is
     * cancelled when this activity is destroyed.
     */
    private val presenter = AuthPresenter(lifecycleScope)

    /**
     * Assigned in onCreate. Any IAuth callback that reads these fields before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var etAuthHost: EditText
    private lateinit var etAuthLogin: EditText
    private lateinit var etAuthPassword: EditText
    private lateinit var bAuthSend: View
    private lateinit var bAuthTestConnection: View
    private lateinit var bAuthBack: View
    private lateinit var bAuthNext: View
    private lateinit var bAutoLoginBreak: View
    private lateinit var ivAuthShowPass: View

    companion object {
        /**
         * Length in ms of every scale and move animation. The staggered move delays step by 250
         * ms, so each slide overlaps the next by 150 ms.
         */
        const val DURATION            = 400L
        const val AUTOSTART_KEY = "autostart"
    }


    /**
     * Read back by the presenter through isAutoStart and changed only through EnAutologin, which
     * also updates the view state.
     */
    var autologin = false

    override fun isAutoStart(): Boolean =  autologin
    /**
     * Locks the three inputs and the send button while autologin is on and greys the button.
     * Passing false sets the tint to null, which restores the button's default tint.
     */
    override fun EnAutologin(en: Boolean){
        autologin = en
        bAutoLoginBreak.visibility = if(autologin) View.VISIBLE else View.GONE
        bAuthSend.isEnabled = !autologin
        bAuthSend.backgroundTintList = if(autologin) ColorStateList.valueOf(Color.GRAY) else null
        etAuthHost.isEnabled = !autologin
        etAuthPassword.isEnabled = !autologin
        etAuthLogin.isEnabled = !autologin
    }

    /**
     * Host, login and password are all trimmed, so leading or trailing spaces typed into the
     * password are never sent.
     */
    override fun host(): String = etAuthHost.text.toString().trim()

    override fun login(): String = etAuthLogin.text.toString().trim()

    override fun pass(): String = etAuthPassword.text.toString().trim()

    /**
     * Swaps the progress bar for the form, which is used once the presenter is ready for manual
     * input.
     */
    override fun showAuth() {
        findViewById<View>(R.id.llAuthRoot).visibility = View.VISIBLE
        findViewById<View>(R.id.pbAuth).visibility = View.GONE
    }

    /**
     * finish() removes this screen from the back stack, so Back from RootActivity does not return
     * to the login form.
     */
    override fun showMainScreen() {
        startActivity(Intent(this, RootActivity::class.java))
        finish()
    }

    override fun toast(message: Any) {
        ru.c17.dcu.app.toast(message.toString())
    }

    /**
     * Pre-fills the form with stored credentials. Host and login are looked up by id, which gives
     * the same views held in the fields.
     */
    override fun setAuthCash(cashHost: String, cashLogin: String, cashPassword: String) {
        findViewById<EditText>(R.id.etAuthHost).setText(cashHost)
        findViewById<EditText>(R.id.etAuthLogin).setText(cashLogin)
        etAuthPassword.setText(cashPassword)
    }

    /**
     * Each control slides left by a third of the root width. For example, a 900 px root gives
     * etHostX = -300. Start delays run 0, 250 … 1250 ms, so the last slide ends at 1250 + 400 =
     * 1650 ms, and the stage UI is built only then. The local vals shadow the fields of the same
     * name.
     */
    override fun showStages(stages: ArrayList<MStage>) {
        val etAuthHost = findViewById<View>(R.id.etAuthHost)
        val etHostX = -findViewById<View>(R.id.llAuthRoot).width.toFloat() / 3f
        etAuthHost.setEnabled(false)
        playMoveAnimation(etAuthHost, 0f, etHostX, 0)

        val etAuthLogin = findViewById<View>(R.id.etAuthLogin)
        etAuthLogin.setEnabled(false)
        playMoveAnimation(etAuthLogin, 0f, etHostX, 250)

        val clAuthPassword = findViewById<View>(R.id.clAuthPassword)
        findViewById<View>(R.id.etAuthPassword).setEnabled(false)
        playMoveAnimation(clAuthPassword, 0f, etHostX, 500)

        val bAuthSend = findViewById<View>(R.id.bAuthSend)
        bAuthSend.setEnabled(false)
        playMoveAnimation(bAuthSend, 0f, etHostX, 750)

        val bAuthTestConnection = findViewById<View>(R.id.bAuthTestConnection)
        bAuthTestConnection.setEnabled(false)
        playMoveAnimation(bAuthTestConnection, 0f, etHostX, 1000)

        val bAutoLoginBreak = findViewById<View>(R.id.bAutoLoginBreak)
        bAutoLoginBreak.setEnabled(false)
        // The listener goes on the latest-starting animation. All durations are equal, so its end
        // means every slide has finished.
        playMoveAnimation(bAutoLoginBreak, 0f, etHostX, 1250, object : Animator.AnimatorListener {
            override fun onAnimationStart(animator: Animator) {}
            override fun onAnimationEnd(animator: Animator) {
                findViewById<View>(R.id.llAuthBlocksContainer).visibility = View.VISIBLE
                findViewById<View>(R.id.llAuthStageContainer).visibility = View.VISIBLE

                //зафиксировать позиции старых елементов
                ObjectAnimator.ofFloat(etAuthHost, "translationX", 0f, 0f).start()
                ObjectAnimator.ofFloat(etAuthLogin, "translationX", 0f, 0f).start()
                ObjectAnimator.ofFloat(clAuthPassword, "translationX", 0f, 0f).start()
                ObjectAnimator.ofFloat(bAuthSend, "translationX", 0f, 0f).start()
                ObjectAnimator.ofFloat(bAuthTestConnection, "translationX", 0f, 0f).start()
                ObjectAnimator.ofFloat(bAutoLoginBreak, "translationX", 0f, 0f).start()

                //показать дополнительные элементы
                val rvAuthStages = findViewById<RecyclerView>(R.id.rvAuthStages)
                rvAuthStages.layoutManager = LinearLayoutManager(this@AuthActivity)
                // The callback reads the MStage from the clicked item's tag. A tag of any other
                // type makes the cast throw.
                rvAuthStages.adapter = StageAdapter(stages) { stage -> initBlocks((stage.tag as MStage).blocks) }
                // Every selected stage rebuilds the block list, so if several are selected the
                // last one wins. If none is selected, rvAuthBlocks keeps whatever adapter it had
                // before.
                for (stg in stages) {
                    if (stg.isSelected()) initBlocks(stg.blocks)
                }

                val bAuthBack = findViewById<View>(R.id.bAuthBack)
                bAuthBack.visibility = View.VISIBLE

                val bAuthNext = findViewById<View>(R.id.bAuthNext)
                bAuthNext.visibility = View.VISIBLE
                // The stage list is stored on the button so that onClick hands it to the presenter
                // as the tag.
                bAuthNext.tag = stages

                playScaleAnimation(bAuthBack, 0f, 1f)
                playScaleAnimation(bAuthNext, 0f, 1f)
                playScaleAnimation(rvAuthStages, 0f, 1f)
            }

            override fun onAnimationCancel(animator: Animator) {}
            override fun onAnimationRepeat(animator: Animator) {}
        })
    }

    /**
     * Replaces the layout manager and adapter on every call and replays the 0→1 scale-in, so
     * switching stages always re-animates the list.
     */
    private fun initBlocks(blocks: ArrayList<MBlock>) {
        val rvAuthBlocks = findViewById<RecyclerView>(R.id.rvAuthBlocks)
        rvAuthBlocks.layoutManager = LinearLayoutManager(this)
        rvAuthBlocks.adapter = BlockAdapter(blocks, object : BlockAdapter.IBlockClickListener {
            // A block click tells the stage adapter to mark the stage with the block's st_id as
            // selected.
            override fun onBlockClick(b: MBlock) {
                (findViewById<RecyclerView>(R.id.rvAuthStages).adapter as StageAdapter).updateSelected(b.st_id)
            }
        })
        playScaleAnimation(rvAuthBlocks, 0f, 1f)
    }

    /**
     * Scales X and Y in one AnimatorSet, so a listener fires once after both axes finish rather
     * than once per axis.
     */
    private fun playScaleAnimation(target: View, scaleFrom: Float, scaleTo: Float, listener: Animator.AnimatorListener? = null){
        val set = AnimatorSet()
        set.playTogether(
                ObjectAnimator.ofFloat(target, "scaleX", scaleFrom, scaleTo),
                ObjectAnimator.ofFloat(target, "scaleY", scaleFrom, scaleTo)
        )
        with(set){
            duration = DURATION
            if(null != listener)addListener(listener)
            start()
        }
    }

    /**
     * startDelay is what staggers the slides in showStages and resetContainerState. The listener
     * is optional and attached before start.
     */
    private fun playMoveAnimation(target: View, transFrom: Float, transTo: Float, timeOffset: Long, listener: Animator.AnimatorListener? = null){
        ObjectAnimator.ofFloat(target, "translationX", transFrom, transTo).apply {
            duration = DURATION
            startDelay = timeOffset
            if(null != listener)addListener(listener)
            start()
        }
    }

    override fun gotoWeb(url: String) {}
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_auth)
        etAuthHost = findViewById<EditText>(R.id.etAuthHost)
        etAuthLogin = findViewById<EditText>(R.id.etAuthLogin)
        etAuthPassword = findViewById<EditText>(R.id.etAuthPassword)
        bAuthSend = findViewById<View>(R.id.bAuthSend)
        bAuthTestConnection = findViewById<View>(R.id.bAuthTestConnection)
        bAuthBack = findViewById<View>(R.id.bAuthBack)
        bAuthNext = findViewById<View>(R.id.bAuthNext)
        bAutoLoginBreak = findViewById<View>(R.id.bAutoLoginBreak)
        ivAuthShowPass = findViewById<View>(R.id.ivAuthShowPass)

        setOnClickListeners(bAuthSend,
                            bAuthTestConnection,
                            bAuthBack,
                            bAuthNext,
                            bAutoLoginBreak)
        // Returning false leaves the long press unconsumed.
        bAuthTestConnection.setOnLongClickListener { false }
        // Shows the password as plain text only while the eye icon is held. On release it restores
        // input type 129 and calls performClick, keeping click handling and accessibility
        // consistent with touch handling.
        ivAuthShowPass.setOnTouchListener { v, event ->
            when(event.action) {
                MotionEvent.ACTION_DOWN -> {
                    etAuthPassword.setInputType(InputType.TYPE_CLASS_TEXT)
                    true
                }
                MotionEvent.ACTION_UP -> {
                    etAuthPassword.setInputType(129)
                    v.performClick()
                    true
                }
                else -> false
            }
        }
        // Binding the presenter last ensures every view field and listener exists before it can
        // call back into the activity.
        presenter.take(this)
    }

    /**
     * All listed views share this activity as listener, so onClick tells them apart only by view
     * id.
     */
    private fun setOnClickListeners(vararg views: View) {
        for (v in views) v.setOnClickListener(this)
    }

    /**
     * Reverses showStages. etHostX is recomputed from the root's current width. The inputs are
     * re-enabled at once, but the slide-in starts only after the 400 ms scale-out.
     */
    override fun resetContainerState() {
        val bAuthBack = findViewById<View>(R.id.bAuthBack)
        val bAuthNext = findViewById<View>(R.id.bAuthNext)
        val rvAuthBlocks = findViewById<RecyclerView>(R.id.rvAuthBlocks)
        val rvAuthStages = findViewById<RecyclerView>(R.id.rvAuthStages)
        val bAuthTestConnection = findViewById<View>(R.id.bAuthTestConnection)
        val bAuthSend = findViewById<View>(R.id.bAuthSend)
        val etAuthPassword = findViewById<View>(R.id.etAuthPassword)
        val etAuthLogin = findViewById<View>(R.id.etAuthLogin)
        val etAuthHost = findViewById<View>(R.id.etAuthHost)
        val clAuthPassword = findViewById<View>(R.id.clAuthPassword)
        val etHostX = -findViewById<View>(R.id.llAuthRoot).getWidth().toFloat() / 3f

        bAuthTestConnection.setEnabled(true)
        bAuthSend.setEnabled(true)
        etAuthPassword.setEnabled(true)
        etAuthLogin.setEnabled(true)
        etAuthHost.setEnabled(true)

        playScaleAnimation(rvAuthStages, 1f, 0f)
        playScaleAnimation(rvAuthBlocks, 1f, 0f)
        playScaleAnimation(bAuthNext, 1f, 0f)
        // Only bAuthBack's set carries the listener. All four sets share DURATION, so its end
        // marks the end of the whole scale-out.
        playScaleAnimation(bAuthBack, 1f, 0f, object: Animator.AnimatorListener{
            override fun onAnimationStart(animator: Animator) {}
            override fun onAnimationEnd(animator: Animator) {
                bAuthBack.visibility = View.INVISIBLE
                bAuthNext.visibility = View.INVISIBLE

                findViewById<View>(R.id.llAuthBlocksContainer).visibility = View.GONE
                findViewById<View>(R.id.llAuthStageContainer).visibility = View.GONE
                //сдвинуть элементы, готовим их к анимации входа
                ObjectAnimator.ofFloat(etAuthHost, "translationX", etHostX, etHostX).start()
                ObjectAnimator.ofFloat(etAuthLogin, "translationX", etHostX, etHostX).start()
                ObjectAnimator.ofFloat(clAuthPassword, "translationX", etHostX, etHostX).start()
                ObjectAnimator.ofFloat(bAuthSend, "translationX", etHostX, etHostX).start()
                ObjectAnimator.ofFloat(bAuthTestConnection, "translationX", etHostX, etHostX).start()

                // The stagger is reversed, so bAuthTestConnection enters first at 250 ms and
                // etAuthHost last at 1250 ms. bAutoLoginBreak is not moved and stays at
                // translationX 0.
                playMoveAnimation(etAuthHost, etHostX, 0f, 1250)
                playMoveAnimation(etAuthLogin, etHostX, 0f, 1000)
                playMoveAnimation(clAuthPassword, etHostX, 0f, 750)
                playMoveAnimation(bAuthSend, etHostX, 0f, 500)
                playMoveAnimation(bAuthTestConnection, etHostX, 0f, 250)
            }
            override fun onAnimationCancel(animator: Animator) {}
            override fun onAnimationRepeat(animator: Animator) {}
        })
    }

    /**
     * Drops the presenter before finishing, so it stops referring to this activity.
     */
    override fun close() {
        presenter.drop()
        finish()
    }

    /**
     * Only toggles the progress bar. Unlike showAuth, it leaves the form's visibility unchanged.
     */
    override fun setPb(visible: Boolean) {
        findViewById<View>(R.id.pbAuth).visibility = if(visible) View.VISIBLE else View.GONE
    }

    /**
     * Forwards the view id and tag. After showStages, bAuthNext carries the stage list in its tag.
     */
    override fun onClick(v: View) {
        presenter.onClick(v.id, v.tag)
    }
}
