package com.rendavio.jancartui4.Adapter;

import android.content.Context;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.rendavio.jancartapi.Helper.JCAPIHelper;
import com.rendavio.jancartapi.Helper.JCAccountHelper;
import com.rendavio.jancartapi.Model.JCAttribute;
import com.rendavio.jancartapi.Model.JCBundleOption;
import com.rendavio.jancartapi.Model.JCBuyRequest;
import com.rendavio.jancartapi.Model.JCCart;
import com.rendavio.jancartapi.Model.JCChoice;
import com.rendavio.jancartapi.Model.JCItem;
import com.rendavio.jancartapi.Model.JCOption;
import com.rendavio.jancartapi.Model.JCProduct;
import com.rendavio.jancartui4.Helper.JCCurrencyHelper;
import com.rendavio.jancartui4.Helper.JCOptionHelper;
import com.rendavio.jancartui4.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Cart lines. In edit (action) mode each row shows a tick box for the selection, quantity buttons
 * and, for configurable and bundle products, an options button; edits go to copies of the lines'
 * buy requests (getPreBuyRequests, keyed by position) and the cart itself is not touched. One row
 * at a time can show its option editor (setupExpandView); dialog results come back through
 * setSelectedConfigureOption and setSelectedBundleOption.
 */
public class CartAdapter extends ArrayAdapter<JCCart.JCCartItem> {

	public interface JCCartListAdapterListener {
		void didTriggerEdit(ViewHolder viewHolder);

		void didSelectProduct(int productId);

		void didSelectConfigurableAttribute(JCAttribute attribute, JCOption option, Set<Integer> productIds);

		void didSelectBundleOption(JCBundleOption bundleOption, ArrayList<JCChoice> choices, int quantity);
	}

	/**
	 * The click listeners are bound once per inflated row and read position when the click
	 * happens. A recycled row therefore acts on the line it currently shows.
	 */
	public class ViewHolder {
		CheckBox checkbox_select;
		ImageView img_product;
		TextView tv_product_name;
		TextView tv_price;
		TextView tv_quantity;
		Button btn_minus;
		Button btn_plus;
		Button btn_edit_option;
		LinearLayout lo_expand;
		int position;

		public int getPosition() {
			return position;
		}
	}

	private JCCartListAdapterListener listener;
	private boolean actionMode = false;
	/**
	 * Holds positions, not items. getSelectedIndexSet returns this set itself.
	 */
	private final Set<Integer> selectedIndexSet = new HashSet<Integer>();
	/**
	 * Keyed by adapter position, so an edit belongs to whichever line sits at that position.
	 * cancelQtyChange and reset clear it.
	 */
	private final SparseArray<JCBuyRequest> preBuyRequests = new SparseArray<JCBuyRequest>();

	/** The row whose option editor is open, -1 for none, with the editor's views and holders. */
	private int expandedPosition = -1;
	private LinearLayout expandedOptionView;
	private ArrayList<JCOptionHelper.ConfigurableOptionHolder> configurableOptionHolders;
	private ArrayList<JCOptionHelper.BundleOptionHolder> bundleOptionHolders;

	public CartAdapter(Context context, ArrayList<JCCart.JCCartItem> cartItems) {
		super(context, R.layout.adapter_cart_item, cartItems);
	}

	public void setListener(JCCartListAdapterListener listener) {
		this.listener = listener;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		final ViewHolder viewHolder;
		if (row == null) {
			row = LayoutInflater.from(getContext()).inflate(R.layout.adapter_cart_item, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.checkbox_select = (CheckBox) row.findViewById(R.id.checkbox_select);
			viewHolder.img_product = (ImageView) row.findViewById(R.id.img_product);
			viewHolder.tv_product_name = (TextView) row.findViewById(R.id.tv_product_name);
			viewHolder.tv_price = (TextView) row.findViewById(R.id.tv_price);
			viewHolder.tv_quantity = (TextView) row.findViewById(R.id.tv_quantity);
			viewHolder.btn_minus = (Button) row.findViewById(R.id.btn_minus);
			viewHolder.btn_plus = (Button) row.findViewById(R.id.btn_plus);
			viewHolder.btn_edit_option = (Button) row.findViewById(R.id.btn_edit_option);
			viewHolder.lo_expand = (LinearLayout) row.findViewById(R.id.lo_expand);

			// The listener reads viewHolder.position rather than a captured position, because the
			// row view is reused for other lines.
			viewHolder.btn_minus.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					changeQty(viewHolder.position, -1);
				}
			});
			viewHolder.btn_plus.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					changeQty(viewHolder.position, 1);
				}
			});
			viewHolder.btn_edit_option.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.didTriggerEdit(viewHolder);
					}
				}
			});
			row.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) row.getTag();
		}
		// This must be set before setupView, which reads the position from the holder.
		viewHolder.position = position;
		setupView(viewHolder, getItem(position));
		return row;
	}

	private void setupView(ViewHolder viewHolder, JCCart.JCCartItem cartItem) {
		JCItem item = cartItem.getItem();
		int position = viewHolder.position;

		viewHolder.tv_product_name.setText(item.name);
		// Price of one unit in the chosen currency, e.g. 10.00 at ratio 1.5 shows 15.00.
		viewHolder.tv_price.setText(String.format("%s%.2f", JCAccountHelper.currency,
				item.price * JCCurrencyHelper.getInstance().getRatio()));
		// A pending edit's quantity is shown in place of the cart's quantity.
		JCBuyRequest edited = preBuyRequests.get(position);
		viewHolder.tv_quantity.setText(getContext().getResources().getString(R.string.quantity)
				+ (edited != null ? edited.qty : item.qty));

		if (item.imageUrl != null && item.imageUrl.length() > 0) {
			Glide.with(getContext())
					.load(JCAPIHelper.getInstance().getConfig("API_DOMAIN_DASH") + item.imageUrl)
					.into(viewHolder.img_product);
		} else {
			// Clearing the image stops a recycled row from keeping the previous line's picture.
			viewHolder.img_product.setImageDrawable(null);
		}

		// Edit controls show only in action mode. The options button also needs a configurable or
		// bundle product.
		int editVisibility = actionMode ? View.VISIBLE : View.GONE;
		viewHolder.checkbox_select.setVisibility(editVisibility);
		viewHolder.checkbox_select.setChecked(selectedIndexSet.contains(position));
		viewHolder.btn_minus.setVisibility(editVisibility);
		viewHolder.btn_plus.setVisibility(editVisibility);
		JCProduct.JCProductType type = cartItem.getProductType();
		boolean hasOptions = type == JCProduct.JCProductType.kProductType_Configurable
				|| type == JCProduct.JCProductType.kProductType_Bundle;
		viewHolder.btn_edit_option.setVisibility(actionMode && hasOptions ? View.VISIBLE : View.GONE);

		// The one option editor moves to whichever row view now shows its position.
		viewHolder.lo_expand.removeAllViews();
		if (actionMode && position == expandedPosition && expandedOptionView != null) {
			// A view can have only one parent. addView throws IllegalStateException if the editor
			// is still attached to the row that last showed it.
			if (expandedOptionView.getParent() != null) {
				((ViewGroup) expandedOptionView.getParent()).removeView(expandedOptionView);
			}
			viewHolder.lo_expand.addView(expandedOptionView);
			viewHolder.lo_expand.setVisibility(View.VISIBLE);
		} else {
			viewHolder.lo_expand.setVisibility(View.GONE);
		}
	}

	/** The edited copy of a line's buy request, made on first use; null for a line without one. */
	private JCBuyRequest getPreBuyRequest(int position) {
		JCBuyRequest request = preBuyRequests.get(position);
		// Out-of-range positions, including expandedPosition -1, give null and store nothing.
		if (request == null && position >= 0 && position < getCount()) {
			JCBuyRequest current = getItem(position).getBuyRequest();
			if (current != null) {
				request = JCBuyRequest.cloneBuyRequest(current);
				// The copy starts from the line's quantity, not from the quantity stored in the
				// buy request.
				request.qty = getItem(position).getItem().qty;
				preBuyRequests.put(position, request);
			}
		}
		return request;
	}

	/** The quantity stays at 1 or more; a line is removed with the delete action instead. */
	private void changeQty(int position, int delta) {
		JCBuyRequest request = getPreBuyRequest(position);
		if (request != null) {
			// For example, qty 1 with minus stays at 1, and qty 3 with plus becomes 4.
			request.qty = Math.max(1, request.qty + delta);
			// Redraws the rows so the new quantity shows at once.
			notifyDataSetChanged();
		}
	}

	public Set<Integer> getSelectedIndexSet() {
		return selectedIndexSet;
	}

	public void addSelectedIndex(int index) {
		selectedIndexSet.add(index);
		notifyDataSetChanged();
	}

	public void removeSelectedIndex(int index) {
		selectedIndexSet.remove(index);
		notifyDataSetChanged();
	}

	/**
	 * This does not redraw. Rows change on the next notifyDataSetChanged.
	 */
	public void setActionMode(boolean actionMode) {
		this.actionMode = actionMode;
	}

	public SparseArray<JCBuyRequest> getPreBuyRequests() {
		return preBuyRequests;
	}

	/** Drops the pending quantity and option edits. */
	public void cancelQtyChange() {
		preBuyRequests.clear();
		notifyDataSetChanged();
	}

	/** Leaves edit mode: no selection, no pending edits, no open option editor. */
	public void reset() {
		actionMode = false;
		selectedIndexSet.clear();
		preBuyRequests.clear();
		closeExpandView();
		notifyDataSetChanged();
	}

	private void closeExpandView() {
		expandedPosition = -1;
		expandedOptionView = null;
		configurableOptionHolders = null;
		bundleOptionHolders = null;
	}

	/**
	 * Opens (expand true) the option editor of the viewHolder's row for the product's configurable
	 * attributes or bundle options, showing the line's current choices; any other open editor
	 * closes. A null product (a failed product request) only closes it.
	 */
	public void setupExpandView(ViewHolder viewHolder, JCProduct product, boolean expand) {
		// Closing first keeps at most one editor open, and it drops the holders that belonged to
		// the old editor.
		closeExpandView();
		if (expand && product != null) {
			expandedPosition = viewHolder.getPosition();
			// Pending edits are shown if there are any, otherwise the cart's own request. Writes
			// go only to the copy made by getPreBuyRequest.
			JCBuyRequest buyRequest = preBuyRequests.get(expandedPosition);
			if (buyRequest == null) {
				buyRequest = getItem(expandedPosition).getBuyRequest();
			}
			LayoutInflater inflater = LayoutInflater.from(getContext());
			expandedOptionView = new LinearLayout(getContext());
			expandedOptionView.setOrientation(LinearLayout.VERTICAL);

			switch (product.type) {
				case kProductType_Configurable:
					if (product.attributes != null) {
						configurableOptionHolders = new ArrayList<JCOptionHelper.ConfigurableOptionHolder>();
						for (JCAttribute attribute : product.attributes) {
							JCOptionHelper.ConfigurableOptionHolder holder = JCOptionHelper.getConfigurableOptionHolder(
									getContext(), inflater, attribute, buyRequest, configurableOptionClick);
							expandedOptionView.addView(holder.optionView);
							configurableOptionHolders.add(holder);
						}
					}
					break;
				case kProductType_Bundle:
					if (product.bundleOptions != null) {
						bundleOptionHolders = new ArrayList<JCOptionHelper.BundleOptionHolder>();
						for (JCBundleOption bundleOption : product.bundleOptions) {
							JCOptionHelper.BundleOptionHolder holder = JCOptionHelper.getBundleOptionHolder(
									getContext(), inflater, bundleOption, buyRequest, bundleOptionClick);
							expandedOptionView.addView(holder.optionView);
							bundleOptionHolders.add(holder);
						}
					}
					break;
				default:
					break;
			}
		}
		// Redraws the rows so setupView moves the new editor into its row, or removes the closed
		// one.
		notifyDataSetChanged();
	}

	private final View.OnClickListener configurableOptionClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Matched by view identity against the open editor's holders, so only that editor's
			// option views are recognised.
			for (JCOptionHelper.ConfigurableOptionHolder holder : configurableOptionHolders) {
				if (v.equals(holder.optionView)) {
					// A click on a disabled option is ignored.
					if (holder.enable && listener != null) {
						listener.didSelectConfigurableAttribute(holder.attribute, holder.option, holder.productIds);
					}
					break;
				}
			}
		}
	};

	private final View.OnClickListener bundleOptionClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			for (JCOptionHelper.BundleOptionHolder holder : bundleOptionHolders) {
				if (v.equals(holder.optionView)) {
					if (listener != null) {
						listener.didSelectBundleOption(holder.bundleOption, holder.selectedChoices,
								holder.selectedQuantity);
					}
					break;
				}
			}
		}
	};

	/**
	 * Shows the chosen option in the open editor (resetting the attributes after it) and writes the
	 * attributes now chosen into the line's edited buy request.
	 */
	public void setSelectedConfigureOption(JCAttribute attribute, JCOption option) {
		if (configurableOptionHolders == null) {
			return;
		}
		JCOptionHelper.setSelectedConfigureOption(getContext(), configurableOptionHolders, attribute, option);
		// With no row expanded (position -1) there is no request, so only the editor's display
		// changes.
		JCBuyRequest request = getPreBuyRequest(expandedPosition);
		if (request != null) {
			// Rebuilt from every holder, so an attribute reset by the selection above drops out of
			// the request.
			SparseIntArray superAttributes = new SparseIntArray();
			for (JCOptionHelper.ConfigurableOptionHolder holder : configurableOptionHolders) {
				if (holder.option != null) {
					superAttributes.put(holder.attribute.attributedId, holder.option.optionId);
				}
			}
			request.superAttributes = superAttributes;
		}
	}

	/**
	 * Shows the chosen bundle choices in the open editor and writes all chosen choices and
	 * quantities into the line's edited buy request, as the product screen builds them.
	 */
	public void setSelectedBundleOption(JCBundleOption bundleOption, ArrayList<JCChoice> choices, int quantity) {
		if (bundleOptionHolders == null) {
			return;
		}
		JCOptionHelper.setSelectedBundleOption(getContext(), bundleOptionHolders, bundleOption, choices, quantity);
		JCBuyRequest request = getPreBuyRequest(expandedPosition);
		if (request != null) {
			SparseArray<Set<Integer>> bundleOptions = new SparseArray<Set<Integer>>();
			SparseIntArray bundleOptionQties = new SparseIntArray();
			for (JCOptionHelper.BundleOptionHolder holder : bundleOptionHolders) {
				// Options with no chosen choices are left out of both maps.
				if (holder.selectedChoices != null && holder.selectedChoices.size() > 0) {
					Set<Integer> choiceSet = new HashSet<Integer>();
					for (JCChoice choice : holder.selectedChoices) {
						choiceSet.add(choice.choiceId);
						// The quantity is stored for the option when a choice takes a quantity or
						// a positive quantity was picked. Repeated puts write the same value.
						if (choice.isQuantity || holder.selectedQuantity > 0) {
							bundleOptionQties.put(holder.bundleOption.optionId, holder.selectedQuantity);
						}
					}
					bundleOptions.put(holder.bundleOption.optionId, choiceSet);
				}
			}
			request.bundleOptions = bundleOptions;
			request.bundleOptionQties = bundleOptionQties;
		}
	}
}
