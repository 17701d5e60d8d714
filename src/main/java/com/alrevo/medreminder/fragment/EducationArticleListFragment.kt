/*
 * Shows a list of education articles for one tag. newInstance stores the tag code in the
 * arguments, onCreate reads it back, and onActivityCreated asks Repo for either the recommended
 * articles (code 0) or that tag's articles. The fetch callback puts a new ArticleListAdapter on
 * the recycler view. Each row shows a title and a cover image, and opens the article link in
 * WebviewActivity when tapped.
 */
package com.alrevo.medreminder.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.alrevo.medreminder.R
import com.alrevo.medreminder.WebviewActivity
import com.alrevo.medreminder.model.Article
import com.alrevo.medreminder.model.Repo

class EducationArticleListFragment : BaseFragment() {

    companion object {
        /**
         * The tag goes into the arguments bundle rather than a constructor because arguments
         * survive the system recreating the fragment.
         */
        fun newInstance(tagCode: Int): EducationArticleListFragment {
            val fragment = EducationArticleListFragment()
            val args = Bundle()
            args.putInt("tagCode", tagCode)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Kept so the inner adapter can hand the fragment itself to Glide.
     */
    private val instance = this
    /**
     * 0 means the recommended list; a missing argument also leaves it at 0.
     */
    private var tagCode = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = this.arguments
        if (args != null) {
            tagCode = args.getInt("tagCode")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_education_article_list, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Tag code 0 is kept for recommendations, and EducationPageAdapter passes it for its first
        // page.
        if (tagCode == 0) {
            Repo.fetchRecommendArticles(activity!!) {
                // Runs when the fetch returns; if the view is already gone by then, nothing is shown.
                view?.findViewById<RecyclerView>(R.id.recycler_article)?.adapter = ArticleListAdapter(it)
            }
        } else {
            Repo.fetchTagArticles(activity!!, tagCode) {
                view?.findViewById<RecyclerView>(R.id.recycler_article)?.adapter = ArticleListAdapter(it)
            }
        }
    }

    /**
     * Holds a fixed list; a later fetch replaces the whole adapter rather than updating this one.
     */
    private inner class ArticleListAdapter(private val dataSource: List<Article>) : RecyclerView.Adapter<ArticleListAdapter.ViewHolder>(){

        inner class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView){
            var item: ViewGroup = itemView.findViewById<LinearLayout>(R.id.item)
            var txtArticleTitle: TextView = itemView.findViewById(R.id.txt_article_title)
            var imgArticlePic: ImageView = itemView.findViewById(R.id.img_article_pic)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_article, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val article = dataSource[position]
            holder.txtArticleTitle.text = article.title
            if (article.cover != null){
                // Loads with the fragment as the Glide owner, so the request is tied to this
                // fragment's lifecycle. A recycled row whose new article has no cover gets the
                // placeholder back.
                Glide.with(instance).load(article.cover).into(holder.imgArticlePic)
            } else Glide.with(instance).load(R.drawable.placeholder_h360).into(holder.imgArticlePic)
            // Each bind sets a new listener that captures this position's article, so a tap on a
            // recycled row opens the link of the article it shows now.
            holder.item.setOnClickListener {
                WebviewActivity.start(activity!!, article.link)
            }
        }

        override fun getItemCount(): Int {
            return dataSource.size
        }
    }
}
