/*
 * Shows wishlist items as rows with image, quantity, name and currency-converted best price, and
 * handles each row's add-to-cart and delete buttons. A button press starts the WishlistActivity
 * loading indicator and calls JCWishlistManager with this adapter as the listener. The
 * didAddItemToCart and didUpdateWishlist callbacks stop the indicator and, on success, remove the
 * row whose position was saved at press time, then report the new count to the
 * WishlistDataChangeListener. The context must be a WishlistActivity, because it is cast for the
 * loading calls.
 */
package com.rendavio.jancartui4.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.rendavio.jancartapi.Helper.JCAPIHelper;
import com.rendavio.jancartapi.Helper.JCAccountHelper;
import com.rendavio.jancartapi.Manager.JCWishlistManager;
import com.rendavio.jancartapi.Model.JCBuyRequest;
import com.rendavio.jancartapi.Model.JCCustomer;
import com.rendavio.jancartapi.Model.JCGroupOption;
import com.rendavio.jancartapi.Model.JCProduct;
import com.rendavio.jancartapi.Model.JCWishlist;
import com.rendavio.jancartui4.Activity.WishlistActivity;
import com.rendavio.jancartui4.Helper.JCCurrencyHelper;
import com.rendavio.jancartui4.RendavioApplication;
import com.rendavio.jancartui4.R;

import java.util.ArrayList;

public class WishlistAdapter extends ArrayAdapter<JCWishlist.JCWishlistItem> implements
		View.OnClickListener, JCWishlistManager.JCWishlistManagerListener {

	/**
	 * Receives the remaining item count after a row is removed following a successful request.
	 */
	public interface WishlistDataChangeListener{
		void totalProductNumChanged(int num);
	}

	/**
	 * Kept in the row's tag so recycled rows skip the findViewById lookups.
	 */
	public class ViewHolder {
		ImageView img_product;
		TextView tv_quantity;
		TextView tv_product_name;
		TextView tv_price;
		TextView tv_currency;
		int position;
		Button btn_add_cart;
		ImageButton imgbtn_del;
	}

	/**
	 * The single-item request built by setupBuyRequest; it is replaced on every delete press.
	 */
	private JCBuyRequest preBuyRequest;
	private WishlistDataChangeListener listener;
	/**
	 * Position of the most recently pressed button, either add-to-cart or delete; both callbacks
	 * remove the row at this position, so a later press overwrites an earlier one.
	 */
	private int itemToDelete;

	public WishlistAdapter(Context context, ArrayList<JCWishlist.JCWishlistItem> objects, WishlistDataChangeListener listener) {
		super(context, R.layout.item_list_wish, objects);
		this.listener = listener;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		View row = convertView;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			LayoutInflater inflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(R.layout.item_list_wish, parent, false);
			viewHolder.img_product = (ImageView) row
					.findViewById(R.id.img_product);
			viewHolder.tv_quantity = (TextView) row
					.findViewById(R.id.tv_quantity);
			viewHolder.tv_product_name = (TextView) row
					.findViewById(R.id.tv_product_name);
			viewHolder.tv_price = (TextView) row.findViewById(R.id.tv_price);
			viewHolder.tv_currency = (TextView) row
					.findViewById(R.id.tv_currency);
			viewHolder.btn_add_cart = (Button) row
					.findViewById(R.id.btn_add_cart);
			viewHolder.imgbtn_del = (ImageButton) row
					.findViewById(R.id.imgbtn_del);
			row.setTag(viewHolder);

		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// Tags must be reset on every bind, since a recycled row still carries the position of the
		// item it showed before.
		viewHolder.btn_add_cart.setTag(position);
		viewHolder.imgbtn_del.setTag(position);
		setupView(position, viewHolder);
		// Unfocusable buttons let the list row itself still receive clicks.
		viewHolder.btn_add_cart.setFocusable(false);
		viewHolder.imgbtn_del.setFocusable(false);
		return row;
	}

	/**
	 * Guests see price, or specialPrice when it is set and lower. Otherwise the lowest non-zero price
	 * wins, with memberPrice for groups 1 and 4 and vipPrice for group 4 only. Example: price 100,
	 * special 90, member 80, vip 70 gives 70 for group 4, 80 for group 1, 90 for others.
	 */
	private double theBestPrice(JCProduct product) {
		JCCustomer customer = RendavioApplication.customer;

		if (customer == null) {
			return product.specialPrice != 0 && product.specialPrice < product.price ? product.specialPrice : product.price;
		} else {
			// Each step only lowers best_price, and a zero price counts as unset. Example: price
			// 100, special 0, member 120 gives 100 for any group, because the member price is not
			// lower.
			double best_price = product.price;
			if (best_price > product.specialPrice && product.specialPrice != 0) {
				best_price = product.specialPrice;
			}

			if ((customer.groupId == JCGroupOption.group_general || customer.groupId == JCGroupOption.group_vip)
					&& best_price > product.memberPrice
					&& product.memberPrice != 0) {
				best_price = product.memberPrice;
			}

			if (customer.groupId == JCGroupOption.group_vip && best_price > product.vipPrice
					&& product.vipPrice != 0) {
				best_price = product.vipPrice;
			}

			if (best_price == product.price) {
			}

			return best_price;
		}
	}

	private void setupView(int position, ViewHolder viewHolder) {

		// Only the first image is loaded; with no images no load is started.
		if (getItem(position).product.images != null
				&& !getItem(position).product.images.isEmpty()) {
			Glide.with(getContext())
					.load(JCAPIHelper.getInstance().getConfig("API_DOMAIN_DASH")
							+ getItem(position).product.images.get(0).url)
					.diskCacheStrategy(DiskCacheStrategy.ALL)
					.into(viewHolder.img_product);
		}

		// The quantity label is joined directly to qty with no separator added.
		viewHolder.tv_quantity.setText(getContext().getResources().getString(R.string.quantity)
				+ getItem(position).qty);
		viewHolder.tv_product_name.setText(getItem(position).product_name);

		// Converts by multiplying by the currency ratio and prints two decimals after the currency
		// text; for example, ratio 1.5 and best price 80 give the currency text followed by
		// 120.00, with the decimal separator taken from the default locale.
		viewHolder.tv_price.setText(String.format(
				"%s%.2f",
				JCAccountHelper.currency,
				JCCurrencyHelper.getInstance().getRatio()
						* theBestPrice(getItem(position).product)));
		// One listener serves both buttons; onClick tells them apart by view id.
		viewHolder.btn_add_cart.setOnClickListener(this);
		viewHolder.imgbtn_del.setOnClickListener(this);
	}

	/*** Buttons add to cart and delete ***/
	@Override
	public void onClick(View v) {
		int id = v.getId();
		// The tag is the list position stored in getView.
		int pos = (Integer) v.getTag();
		itemToDelete = pos;
		if (id == R.id.btn_add_cart) {
			((WishlistActivity) getContext()).startLoading();
			JCWishlistManager.getInstance().addItemToCart(
					getItem(pos).wishlist_id, this, getItem(pos).wishlist_item_id);
		} else if (id == R.id.imgbtn_del) {
			// Delete is sent as a wishlist update with quantity 0, not as a delete call.
			setupBuyRequest(pos);
			ArrayList<JCBuyRequest> buyRequests = new ArrayList<JCBuyRequest>();
			buyRequests.add(preBuyRequest);
			if (buyRequests.size() > 0) {
				JCWishlistManager.getInstance().updateWishlist(
						getItem(pos).wishlist_id, buyRequests, this);
				((WishlistActivity) getContext()).startLoading();
			}
		}
	}

	/**
	 * Set to 0 means remove this item in wishlist
	 */
	private boolean setupBuyRequest(int pos) {
		// A quantity of 0 asks the server to remove this item.
		preBuyRequest = new JCBuyRequest();
		preBuyRequest.wishlistItemId = getItem(pos).wishlist_item_id;
		preBuyRequest.qty = 0;
		return true;
	}

	/**
	 * The other manager callbacks are left empty, so their results change nothing here.
	 */
	@Override
	public void didFailedToConnect(Error error) {

	}

	@Override
	public void didGetWishlistId(int wishlist_id, Error error) {

	}

	@Override
	public void didGetWishlist(JCWishlist wishlist, Error error) {

	}

	@Override
	public void didAddWishlist(int wishlist_id, Error error) {

	}

	@Override
	public void didUpdateWishlist(Error error) {
		((WishlistActivity) getContext()).stopLoading();
		// The bound check keeps remove from reading past the end if the list has shrunk; on an
		// error the row stays.
		if (error == null && itemToDelete < getCount()) {
			remove(getItem(itemToDelete));
			notifyDataSetChanged();
			// The count is read after the removal, so the listener gets the new size.
			listener.totalProductNumChanged(getCount());
		}
	}

	@Override
	public void didDeleteWishlist(Error error) {

	}

	@Override
	public void didAddItemToCart(Error error) {
		((WishlistActivity) getContext()).stopLoading();
		// A row is also removed locally once its item has been added to the cart.
		if (error == null && itemToDelete < getCount()) {
			remove(getItem(itemToDelete));
			notifyDataSetChanged();
			listener.totalProductNumChanged(getCount());
		}
	}
}
