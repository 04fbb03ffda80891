/*
 * Fills a paging grid of products, two columns wide by default, where each cell shows a square
 * image, name, brand, prices and promotion labels. The constructor computes the cell width from
 * the screen once. getView inflates and caches the views, calls the setupStyle hook only for new
 * cells, and calls setupView on every bind. Prices depend on the shared
 * RendavioApplication.customer: theBestPrice picks the lowest price that customer qualifies for,
 * and setupPriceLabel names it. Shown amounts are multiplied by the JCCurrencyHelper ratio.
 */
package com.rendavio.jancartui4.Adapter;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rendavio.jancartapi.Helper.JCAPIHelper;
import com.rendavio.jancartapi.Helper.JCAccountHelper;
import com.rendavio.jancartapi.Model.JCCustomer;
import com.rendavio.jancartapi.Model.JCGroupOption;
import com.rendavio.jancartapi.Model.JCImage;
import com.rendavio.jancartapi.Model.JCProduct;
import com.rendavio.jancartui4.Helper.JCCurrencyHelper;
import com.rendavio.jancartui4.Helper.JCHelper;
import com.rendavio.jancartui4.RendavioApplication;
import com.rendavio.jancartui4.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.paging.gridview.PagingBaseAdapter;

import java.util.ArrayList;

/**
 * Base adapter of product list items
 */
public class ProductListAdapter extends PagingBaseAdapter<JCProduct> {

	private final int NUM_OF_COL = 2;
	Context context;
	private int cellWidth;
	
	public static class ViewHolder {
		// ProductCell outlets
		public ImageView imageView;
		public ImageView special;
		public ImageView organic;
		public TextView titleTextView;
		public TextView priceTextView;
		public TextView originalPriceTextView;
		public TextView companyTextView;
		public TextView tv_label_price;
		public TextView tv_label_original_price;
		public ViewGroup lo_price;
	}

	public ProductListAdapter(Context context, ArrayList<JCProduct> productArray){
		super(productArray);
		this.context = context;
		// The cell width is the display width divided by the column count, rounded up: 1080 px
		// over 2 columns gives 540, and 1081 px gives 541.
		cellWidth = (int)Math.ceil(JCHelper.getDisplaySize(context).x / (NUM_OF_COL * 1.0));
	}
	
	public ProductListAdapter(Context context, ArrayList<JCProduct> productArray, int numOfCol){
		super(productArray);
		this.context = context;
		cellWidth = (int)Math.ceil(JCHelper.getDisplaySize(context).x / (numOfCol * 1.0));
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports the same id, 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// Recycle view and view holder
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.item_list_product, parent, false);

			viewHolder = new ViewHolder();
			viewHolder.imageView = (ImageView) convertView.findViewById(R.id.img_product);
			viewHolder.special = (ImageView) convertView.findViewById(R.id.img_product_special);
			viewHolder.organic = (ImageView) convertView.findViewById(R.id.img_product_organic);
			viewHolder.titleTextView = (TextView) convertView.findViewById(R.id.tv_product_title);
			viewHolder.priceTextView = (TextView) convertView.findViewById(R.id.tv_product_price);
			viewHolder.originalPriceTextView = (TextView) convertView.findViewById(R.id.tv_product_original_price);
			viewHolder.companyTextView = (TextView) convertView.findViewById(R.id.tv_product_company);
			viewHolder.tv_label_price = (TextView) convertView.findViewById(R.id.tv_label_price);
			viewHolder.tv_label_original_price = (TextView) convertView.findViewById(R.id.tv_label_original_price);
			viewHolder.lo_price = (ViewGroup)convertView.findViewById(R.id.lo_price);
			convertView.setTag(viewHolder);

			// Styling runs once per inflated cell; the default setupStyle is empty and can be
			// overridden.
			setupStyle(viewHolder); // init vh: style properties
		}
		else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		setupView(viewHolder, (JCProduct) getItem(position), position);

		return convertView;
	}
	
	protected void setupView(ViewHolder viewHolder, JCProduct item, int position) {
		// params is the image view's own layout-params object, so its width and height are set to
		// cellWidth for every cell. Only the no-thumbnail branch also calls setLayoutParams.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) viewHolder.imageView.getLayoutParams();
		params.width = params.height = cellWidth;
		
		// Only the first thumbnail is used, and its url is appended to the API_DOMAIN_DASH config
		// value with no separator. A thumbnail with an empty url cancels any pending load on this
		// recycled view, so an earlier product's image cannot arrive after the placeholder is set.
		if (item.thumbnails!=null && item.thumbnails.size()>0) {
			// Show image: download image
			JCImage imageThumbnail = null;
			if (item.thumbnails!=null && item.thumbnails.size()>0)
				imageThumbnail = item.thumbnails.get(0);
			if (imageThumbnail!=null && imageThumbnail.url!=null && imageThumbnail.url.length()>0) {
				ImageLoader.getInstance().displayImage(new StringBuilder(String.valueOf(JCAPIHelper.getInstance().getConfig("API_DOMAIN_DASH")))
						.append(imageThumbnail.url).toString(), viewHolder.imageView);
			} else {
				ImageLoader.getInstance().cancelDisplayTask(viewHolder.imageView);
				viewHolder.imageView.setImageResource(R.drawable.listing_noimage);
			}
		}
		else {
			viewHolder.imageView.setLayoutParams(params);
			viewHolder.imageView.setAdjustViewBounds(false);
			viewHolder.imageView.setImageResource(R.drawable.listing_noimage);
		}
		
		viewHolder.titleTextView.setText(item.name);
		// A brand stored as the literal text null is treated as missing, and the company line is
		// then hidden.
		if (item.brand!=null && !item.brand.equals("null")) {
			viewHolder.companyTextView.setVisibility(View.VISIBLE);
			viewHolder.companyTextView.setText(item.brand);
		}
		else {
			viewHolder.companyTextView.setText("");
			viewHolder.companyTextView.setVisibility(View.GONE);
		}
		
		// Show the best price if there is one and strike through the original price
		if (theBestPrice(item) == 0) {
			viewHolder.lo_price.setVisibility(View.GONE);
			viewHolder.originalPriceTextView.setPaintFlags(viewHolder.originalPriceTextView.getPaintFlags() &~Paint.STRIKE_THRU_TEXT_FLAG);
		}
		else {
			viewHolder.lo_price.setVisibility(View.VISIBLE);
			viewHolder.priceTextView.setText(String.format("%s%.2f", JCAccountHelper.currency, theBestPrice(item) * JCCurrencyHelper.getInstance().getRatio()));

			viewHolder.originalPriceTextView.setPaintFlags(viewHolder.priceTextView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		}

		// A zero price blanks the original price text but leaves its visibility as it was.
		if (item.price == 0) {
			viewHolder.originalPriceTextView.setText("");
		}
		else {
			viewHolder.originalPriceTextView.setVisibility(View.VISIBLE);
			viewHolder.originalPriceTextView.setText(String.format("%s%.2f", JCAccountHelper.currency, item.price * JCCurrencyHelper.getInstance().getRatio()));
		}

		ViewHolder holder = setupPriceLabel(item, viewHolder);

		// Show labels: organic / natural, new & discount
		if(item.organic) {
			holder.organic.setImageResource(R.drawable.label_organic);
		}
		if(item.natural) {
			holder.organic.setImageResource(R.drawable.label_natural);
		}
		if(!item.natural && !item.organic)
			holder.organic.setImageResource(0);

		// The four checks cover every combination of new_label and sale_label, so exactly one
		// outcome applies: new, discount, the combined label, or no image.
		if(item.new_label && !item.sale_label) {
			holder.special.setImageResource(R.drawable.label_new);
		}
		if(item.sale_label && !item.new_label) {
			holder.special.setImageResource(R.drawable.label_discount);
		}
		if(item.new_label && item.sale_label){
			holder.special.setImageResource(R.drawable.label_new_discount);
		}
		if (!item.new_label && !item.sale_label) {
			holder.special.setImageResource(0);
		}
	}

	// Lowest price for the current customer; 0 when it is the regular price
	private double theBestPrice(JCProduct item){
		double theBestPrice;
		// A guest gets specialPrice as it is, which is 0 when the product has none. A logged-in
		// customer starts from price and takes specialPrice if lower, then memberPrice for the
		// general or VIP group, then vipPrice for VIP only, each only when non-zero and lower. For
		// example, with price 10, special 8, member 7 and vip 6, a general member gets 7 and a VIP
		// gets 6; if nothing beats 10, the result is 0.
		if (RendavioApplication.customer == null) {
			theBestPrice = item.specialPrice;
		}
		else {
			JCCustomer customer = RendavioApplication.customer;
			theBestPrice = item.price;
			if (item.specialPrice != 0 && item.specialPrice < theBestPrice)
				theBestPrice = item.specialPrice;
			if ((customer.groupId == JCGroupOption.group_general || customer.groupId == JCGroupOption.group_vip) && item.memberPrice != 0 && item.memberPrice < theBestPrice)
				theBestPrice = item.memberPrice;
			if (customer.groupId == JCGroupOption.group_vip && item.vipPrice != 0 && item.vipPrice < theBestPrice)
				theBestPrice = item.vipPrice;
			if (theBestPrice == item.price)
				theBestPrice = 0;
		}
		return theBestPrice;
	}

	protected void setupStyle(ViewHolder viewHolder) {}

	private ViewHolder setupPriceLabel(JCProduct product, ViewHolder viewHolder){
		// Codes 1, 2 and 3 select the special, member and VIP price labels; any other code leaves
		// the label's current text unchanged. The same holder is returned for the caller to
		// continue with.
		int nameCode = JCProduct.getBetterPriceNameCode(product, RendavioApplication.customer);
		if(nameCode != 0) {
			if (nameCode == 1) {
				viewHolder.tv_label_price.setText(context.getResources().getString(R.string.label_special_price));
			} else if (nameCode == 2) {
				viewHolder.tv_label_price.setText(context.getResources().getString(R.string.label_member_price));
			} else if (nameCode == 3) {
				viewHolder.tv_label_price.setText(context.getResources().getString(R.string.label_vip_price));
			}
		}
		return viewHolder;
	}
}
