package com.alrevo.medreminder.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alrevo.medreminder.R
import com.alrevo.medreminder.ShopProductDetailActivity
import com.alrevo.medreminder.model.PayRepo
import com.alrevo.medreminder.model.ShopProduct
import com.alrevo.medreminder.model.ShopSourceType
import com.alrevo.medreminder.util.toNumberStr
import com.bumptech.glide.Glide

/**
 * The shop tab: the server's products; tapping one opens its detail.
 */
class ShopFragment : BaseFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_shop, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        PayRepo.fetchProductList(requireActivity()) {
            view?.findViewById<RecyclerView>(R.id.recycler_product)?.adapter = ProductListAdapter(it)
        }
    }

    private inner class ProductListAdapter(private val dataSource: List<ShopProduct>) : RecyclerView.Adapter<ProductListAdapter.ViewHolder>() {
        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val imgProduct: ImageView = itemView.findViewById(R.id.img_product)
            val txtProductName: TextView = itemView.findViewById(R.id.txt_product_name)
            val txtProductPrice: TextView = itemView.findViewById(R.id.txt_product_price)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_shop_product, parent, false))
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val product = dataSource[position]
            holder.txtProductName.text = product.productName
            holder.txtProductPrice.text = "¥${product.price.toNumberStr()}"
            Glide.with(this@ShopFragment).load(product.picture).placeholder(R.drawable.placeholder_h360).into(holder.imgProduct)
            holder.itemView.setOnClickListener {
                ShopProductDetailActivity.start(requireActivity(), product, ShopSourceType.SHOP)
            }
        }

        override fun getItemCount() = dataSource.size
    }
}
