/*
 * Shows a bottom sheet with camera, album and cancel choices and reports the choice as an index:
 * 1, 2 or 0. Every way out, including a back press or a touch outside, ends in callback, which
 * dismisses the dialog before notifying.
 */
package com.dravetia.faceh5

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

class PhotoDialog(context: Context, val dialogCallback: ((index: Int)->Unit)) : Dialog(context, R.style.ListDialog) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Pins the window to the bottom edge at full width, with a height that fits its content.
        window?.apply {
            setGravity(Gravity.BOTTOM)
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        setContentView(R.layout.dialog_bottom_select)

        // A back press and a touch outside both fire the OnCancelListener below. It reports 0, so
        // a pending file chooser is still answered.
        setCanceledOnTouchOutside(true)
        setCancelable(true)

        val cameraAction: TextView = findViewById(R.id.cameraAction)
        val albumAction: TextView = findViewById(R.id.albumAction)
        val cancelAction: TextView = findViewById(R.id.cancelAction)

        cameraAction.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                callback(1)
            }
        })

        albumAction.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                callback(2)
            }
        })

        cancelAction.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                callback(0)
            }
        })

        setOnCancelListener(object : DialogInterface.OnCancelListener {
            override fun onCancel(dialog: DialogInterface?) {
                callback(0)
            }
        })
    }

    /**
     * dismiss does not trigger the OnCancelListener, so a button tap reports exactly one index.
     */
    private fun callback(index: Int) {
        dismiss()
        dialogCallback(index)
    }

}
