package com.mellarex.app.call

import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import com.mellarex.app.R

/**
 * The floating widget of a live call, shown over other apps while Veep is in the background.
 * Tapping it brings Veep back.
 */
object CallBubble {
    private var view: View? = null

    fun allowed(context: Context): Boolean = Settings.canDrawOverlays(context)

    fun permissionIntent(context: Context): Intent =
        Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${context.packageName}"))

    fun show(context: Context) {
        if (view != null || !allowed(context)) return
        val app = context.applicationContext
        val wm = app.getSystemService(WindowManager::class.java)!!
        val size = (64 * app.resources.displayMetrics.density).toInt()
        val params = WindowManager.LayoutParams(
            size, size, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT,
        ).apply { gravity = Gravity.TOP or Gravity.END; y = size * 3 }
        val bubble = ImageView(app).apply {
            setImageResource(R.drawable.ic_notification)
            background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(0xFF7B2FF7.toInt()) }
            val pad = size / 4
            setPadding(pad, pad, pad, pad)
            contentDescription = "Return to call"
        }
        // A tap brings Veep back to the front.
        bubble.setOnClickListener {
            app.packageManager.getLaunchIntentForPackage(app.packageName)?.let {
                runCatching { app.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
            }
        }
        if (runCatching { wm.addView(bubble, params) }.isSuccess) view = bubble
    }

    fun hide(context: Context) {
        val v = view ?: return
        view = null
        runCatching { context.applicationContext.getSystemService(WindowManager::class.java)!!.removeViewImmediate(v) }
    }
}
