/*
 * Full-screen viewer for several images, passed in as one comma-separated string of paths, opening
 * on the given index. onCreate splits the string into imgs and attaches an adapter that makes one
 * page per entry. Each page inflates its own layout and loads its bitmap with Glide into a
 * ScalableImageView. A tap on the picture closes the activity. Each page's view also serves as its
 * key object, so instantiateItem, isViewFromObject and destroyItem all rely on that identity.
 */
package com.lanneto.doctor.ui.act

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.viewpager.widget.PagerAdapter

import com.blankj.utilcode.util.LogUtils
import com.lanneto.doctor.BaseActivity
import com.lanneto.doctor.R
import com.lanneto.doctor.view.ScalableImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import kotlinx.android.synthetic.main.activity_show_pic.*

class ShowPicActivity : BaseActivity() {

    companion object {
        const val picsKey = "picsKey"
        const val positionKey = "positionKey"
        fun forward(context: Context, pics: String, position: Int) {
            val intent = Intent(context, ShowPicActivity::class.java)
            intent.putExtra(picsKey, pics)
            intent.putExtra(positionKey, position)
            context.startActivity(intent)
        }
    }

    lateinit var imgs: List<String>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_show_pic)
        // "a.jpg,b.jpg" becomes two entries, so two pages.
        imgs = intent.getStringExtra(picsKey).split(",")
        showPicViewPager.adapter = ShowPicAdapter()
        // Defaults to the first page when no position is given.
        showPicViewPager.currentItem = intent.getIntExtra(positionKey, 0)
    }

    inner class ShowPicAdapter : PagerAdapter() {
        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            // instantiateItem returns the page view itself, so identity is all that is compared.
            return view == `object`
        }

        override fun getCount(): Int {
            return imgs.size
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            container.removeView(`object` as View)
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val view =
                LayoutInflater.from(this@ShowPicActivity).inflate(R.layout.item_show_pic, container, false)
            val scaleableImageView: ScalableImageView = view.findViewById(R.id.scalableImageView)
            scaleableImageView.setPicClickListener { finish() }
            LogUtils.e("image:${imgs[position]}")
            Glide.with(this@ShowPicActivity)
                .asBitmap()
                .load(imgs[position])
                .into(object : SimpleTarget<Bitmap>() {
                    // The image becomes visible only once its bitmap is ready, so a load that
                    // never completes leaves the view as it was inflated.
                    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                        LogUtils.e("bitmap:$resource")
                        scaleableImageView.setBitmap(resource)
                        scaleableImageView.visibility = View.VISIBLE
                    }

                })
            container.addView(view)
            return view
        }

    }
}
