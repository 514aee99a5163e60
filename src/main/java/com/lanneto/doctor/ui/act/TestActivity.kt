/*
 * Shows a list of 100 rows labelled by position, opens scrolled to the last row, and logs the
 * height of row 98 when the send button is pressed. CAdapter is an inner class so it can inflate
 * rows with the activity as context. CViewHolder keeps each row's text view, and forward starts
 * the screen from any Context.
 */
package com.lanneto.doctor.ui.act

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.blankj.utilcode.util.LogUtils
import com.lanneto.doctor.R
import kotlinx.android.synthetic.main.activity_test.*

class TestActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_test)
        val mLinearLayoutManager = LinearLayoutManager(this)
        chatRecyclerView.layoutManager = mLinearLayoutManager
        chatRecyclerView.adapter = CAdapter()
        // The count is fixed at 100, so this scrolls to position 99, the last row.
        chatRecyclerView.scrollToPosition(chatRecyclerView.adapter!!.getItemCount() - 1)

        doSendButton.setOnClickListener {
            // This is non-null only while item 98 is laid out on screen. Otherwise null is
            // logged.
            val view = mLinearLayoutManager.findViewByPosition(98)
            LogUtils.e("Cml viewHeight:${view?.height}")
        }
    }

    class CViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Looked up once when the holder is created and reused on every rebind.
         */
        val sendText = itemView.findViewById<TextView>(R.id.sendText)
    }

    inner class CAdapter : RecyclerView.Adapter<CViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CViewHolder =
            CViewHolder(
                LayoutInflater.from(this@TestActivity)
                    .inflate(R.layout.item_send, parent, false)
            )

        override fun onBindViewHolder(holder: CViewHolder, position: Int) {
            // Each recycled holder is relabelled, so the text always matches its current position.
            holder.sendText.text = "position:$position"
        }

        override fun getItemCount(): Int = 100

    }

    companion object {

        /**
         * Builds an explicit intent for this screen from the given context.
         */
        fun forward(context: Context) {
            context.startActivity(
                Intent(
                    context,
                    TestActivity::class.java
                )
            )
        }
    }
}
