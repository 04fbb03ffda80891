/*
 * Builds and updates the inflated rows for three kinds of product option: configurable attributes,
 * grouped items and bundle options. Each get*Holder factory inflates a layout, binds its views
 * into a holder, and for configurable and bundle rows prefills the selection from a JCBuyRequest.
 * The setSelected* methods apply a later pick; their list versions pass it to each holder.
 * Configurable rows form a chain ordered by attribute position, where a pick unlocks the next
 * position and resets the ones after it. Prices are multiplied by JCCurrencyHelper's ratio and
 * prefixed with JCAccountHelper.currency. A green title with a selected arrow marks a chosen row.
 */
package com.rendavio.jancartui4.Helper;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rendavio.jancartapi.Helper.JCAccountHelper;
import com.rendavio.jancartapi.Model.JCAttribute;
import com.rendavio.jancartapi.Model.JCBundleOption;
import com.rendavio.jancartapi.Model.JCBuyRequest;
import com.rendavio.jancartapi.Model.JCChoice;
import com.rendavio.jancartapi.Model.JCGroupOption;
import com.rendavio.jancartapi.Model.JCOption;
import com.rendavio.jancartui4.RendavioApplication;
import com.rendavio.jancartui4.R;

import java.util.ArrayList;
import java.util.Set;

public class JCOptionHelper {
	/**
	 * Row state for one configurable attribute. option is the chosen value or null, and productIds
	 * comes from the option picked at the previous position. enable is set true when the row is
	 * built or unlocked, and false when an earlier position changes.
	 */
	public static class ConfigurableOptionHolder {
		public RelativeLayout optionView;
		public TextView titleTextView;
		public ImageView arrowImageView;
		public JCAttribute attribute;
		public JCOption option;
		public Set<Integer> productIds;
		public boolean enable = false;
		
		/**
		 * Restores the unselected look (attribute label, black text, arrow off) and clears option
		 * and productIds. enable is left unchanged.
		 */
		public void reset(Context context) {
			this.titleTextView.setText(this.attribute.label);
			this.titleTextView.setTextColor(context.getResources().getColor(R.color.black));
			this.arrowImageView.setSelected(false);
			this.option = null;
			this.productIds = null;
		}
	}
	
	public static class GroupOptionHolder {
		public RelativeLayout optionView;
		public TextView titleTextView;
		/**
		 * price_text_view and tv_label_price show the better price chosen by setupPriceTag, while
		 * original_price_text_view always shows the plain price.
		 */
		public TextView price_text_view;
		public TextView original_price_text_view;
		public TextView quantityTextView;
        public TextView tv_label_price;
		public JCGroupOption groupOption;
		/**
		 * Set to -1 by reset to mean no quantity. A fresh holder starts at 0, and the displayed
		 * quantity is clamped to at least 0.
		 */
		public int selectedQuantity;
		public ArrayList<JCChoice> selectedChoices;
		public boolean enable = false;
		
		/**
		 * Leaves quantityTextView, the price views and enable unchanged, so the quantity shown
		 * stays until it is set again.
		 */
		public void reset(Context context) {
			this.titleTextView.setText(this.groupOption.name);
			this.titleTextView.setTextColor(context.getResources().getColor(R.color.black));
			this.selectedChoices = null;
			this.selectedQuantity = -1;
		}
	}
	
	public static class BundleOptionHolder {
		public LinearLayout optionView;
		public TextView titleTextView;
		public ImageView arrowImageView;
		public TextView quantityTextView;
		public JCBundleOption bundleOption;
		public int selectedQuantity;
		public ArrayList<JCChoice> selectedChoices;
		
		/**
		 * As with the group reset, the quantity text is not touched. Only the title, the arrow and
		 * the two selection fields change.
		 */
		public void reset(Context context) {
			this.titleTextView.setText(this.bundleOption.name);
			this.titleTextView.setTextColor(context.getResources().getColor(R.color.black));
			this.arrowImageView.setSelected(false);
			this.selectedChoices = null;
			this.selectedQuantity = -1;
		}
	}
	
	/**
	 * Every configurable row starts enabled with no option. The buy request can then preselect one
	 * of attribute.options.
	 */
	public static ConfigurableOptionHolder getConfigurableOptionHolder(Context context, LayoutInflater inflater, JCAttribute attribute, JCBuyRequest buyRequest, View.OnClickListener onClickListener) {
		RelativeLayout optionView = (RelativeLayout)inflater.inflate(R.layout.view_configurable_option, null);
		
		ConfigurableOptionHolder configurableOptionHolder = new ConfigurableOptionHolder();
		configurableOptionHolder.enable = true;
		configurableOptionHolder.optionView = optionView;
		configurableOptionHolder.titleTextView = (TextView)optionView.findViewById(R.id.title_text_view);
		configurableOptionHolder.arrowImageView = (ImageView)optionView.findViewById(R.id.arrow_image_view);
		
		configurableOptionHolder.attribute = attribute;
		configurableOptionHolder.option = null;

		configurableOptionHolder.titleTextView.setText(attribute.label);

		optionView.setOnClickListener(onClickListener);
		
		// Scans each attribute-id to option-id pair. For example, a pair 92→167 selects the option
		// with optionId 167 only if attribute.attributedId is 92. An option id not found in
		// attribute.options leaves the row unselected.
		if (buyRequest != null && buyRequest.superAttributes != null) {
			for (int i = 0; i < buyRequest.superAttributes.size(); i++) {
				int key = buyRequest.superAttributes.keyAt(i);
				int value = buyRequest.superAttributes.get(key);
				
				if (attribute.attributedId == key) {
					for (JCOption option : attribute.options) {
						if (option.optionId == value) {
							configurableOptionHolder.option = option;
							// Because this holder's attribute is the same one passed in, this call
							// takes the same-attribute branch, which shows the option label in
							// green and selects the arrow.
							setSelectedConfigureOption(context, configurableOptionHolder, attribute, option);
							break;
						}
					}
				}
			}
		}

		return configurableOptionHolder;
	}
	
	/**
	 * Group rows ignore buyRequest and keep enable false. The quantity shows 0 because
	 * selectedQuantity is still its default 0.
	 */
	public static GroupOptionHolder getGroupOptionHolder(Context context, LayoutInflater inflater, JCGroupOption groupOption, JCBuyRequest buyRequest, View.OnClickListener onClickListener) {
		RelativeLayout optionView = (RelativeLayout) inflater.inflate(R.layout.view_group_option, null);

		GroupOptionHolder groupOptionHolder = new GroupOptionHolder();
		groupOptionHolder.optionView = optionView;
		groupOptionHolder.titleTextView = (TextView) optionView.findViewById(R.id.title_text_view);
		groupOptionHolder.price_text_view = (TextView) optionView.findViewById(R.id.price_text_view);
		groupOptionHolder.original_price_text_view = (TextView) optionView.findViewById(R.id.original_price_text_view);
		groupOptionHolder.quantityTextView = (TextView) optionView.findViewById(R.id.quantity_text_view);
        groupOptionHolder.tv_label_price = (TextView) optionView.findViewById(R.id.tv_label_price);

		groupOptionHolder.groupOption = groupOption;

		groupOptionHolder.titleTextView.setText(groupOption.name);
		groupOptionHolder.quantityTextView.setText(String.valueOf(Math.max(0, groupOptionHolder.selectedQuantity)));

		groupOptionHolder = setupPriceTag(context, groupOption, groupOptionHolder);

		// String.format uses the default locale, so the decimal separator may vary. For example,
		// currency "$", ratio 1.5 and price 10 show "$15.00".
		groupOptionHolder.original_price_text_view.setText(String.format("%s%.2f", JCAccountHelper.currency, groupOption.price * JCCurrencyHelper.getInstance().getRatio()));

		groupOptionHolder.optionView.setOnClickListener(onClickListener);

		return groupOptionHolder;
	}

	// name codes: 0 no better price, 1 special, 2 member, 3 vip
	private static GroupOptionHolder setupPriceTag(Context context, JCGroupOption groupOption, GroupOptionHolder groupOptionHolder) {

		// Updates the given holder in place and returns it. The code depends on
		// RendavioApplication.customer as currently set, which stays unset until
		// JCHelper.loadOAuth's fetch returns.
		int nameCode = JCGroupOption.getBetterPriceNameCode(groupOption, RendavioApplication.customer);

		// Code 0 hides and blanks the price but leaves tv_label_price's text as it was. Any code
		// other than 0 to 3 changes nothing.
		if (nameCode == 0) {

			groupOptionHolder.price_text_view.setVisibility(View.GONE);
			groupOptionHolder.price_text_view.setText("");

		} else if (nameCode == 1) {

			groupOptionHolder.price_text_view.setVisibility(View.VISIBLE);
			// For example, specialPrice 8 with ratio 1.25 and currency "€" shows "€10.00" next to
			// the special-price label.
			groupOptionHolder.price_text_view.setText(String.format("%s%.2f", JCAccountHelper.currency, groupOption.specialPrice * JCCurrencyHelper.getInstance().getRatio()));
			groupOptionHolder.tv_label_price.setText(context.getResources().getString(R.string.label_special_price));

		} else if (nameCode == 2) {

			groupOptionHolder.price_text_view.setVisibility(View.VISIBLE);
			groupOptionHolder.price_text_view.setText(String.format("%s%.2f", JCAccountHelper.currency, groupOption.memberPrice * JCCurrencyHelper.getInstance().getRatio()));
			groupOptionHolder.tv_label_price.setText(context.getResources().getString(R.string.label_member_price));

		} else if (nameCode == 3) {

			groupOptionHolder.price_text_view.setVisibility(View.VISIBLE);
			groupOptionHolder.price_text_view.setText(String.format("%s%.2f", JCAccountHelper.currency, groupOption.vipPrice * JCCurrencyHelper.getInstance().getRatio()));
			groupOptionHolder.tv_label_price.setText(context.getResources().getString(R.string.label_vip_price));

		}

		return groupOptionHolder;
	}

	/**
	 * Builds the selection in two passes: first from the option's default choices, then, if a buy
	 * request has bundle data, from its saved choice ids and quantity, which are then pushed to
	 * the views.
	 */
	public static BundleOptionHolder getBundleOptionHolder(Context context, LayoutInflater inflater, JCBundleOption bundleOption, JCBuyRequest buyRequest, View.OnClickListener onClickListener) {
		LinearLayout optionView = (LinearLayout)inflater.inflate(R.layout.view_bundle_option, null);
		
		BundleOptionHolder bundleOptionHolder = new BundleOptionHolder();
		bundleOptionHolder.optionView = optionView;
		bundleOptionHolder.titleTextView = (TextView)optionView.findViewById(R.id.title_text_view);
		bundleOptionHolder.arrowImageView = (ImageView)optionView.findViewById(R.id.arrow_image_view);
		bundleOptionHolder.quantityTextView = (TextView)optionView.findViewById(R.id.quantity_text_view);
		
		bundleOptionHolder.bundleOption = bundleOption;

		// Starts as a new empty list, so selectedChoices is never null after the defaults pass.
		bundleOptionHolder.selectedChoices = new ArrayList<JCChoice>();
		if (bundleOption != null && bundleOption.choices != null) {
			for (JCChoice choice : bundleOption.choices) {
				// For single-select types the loop stops at the first default. Multi-select keeps
				// every default, and selectedQuantity comes from the last one. For example,
				// defaults with quantities 2 and then 0 (the second without isQuantity) leave -1.
				if (choice.isDefault) {					
					bundleOptionHolder.selectedChoices.add(choice);
					if (choice.isQuantity || choice.defaultQuantity > 0)
						bundleOptionHolder.selectedQuantity = choice.defaultQuantity;
					else
						bundleOptionHolder.selectedQuantity = -1;
					
					if (!bundleOption.type.isMultipleSelect())
						break;
				}
			}
		}
		
		// With any default chosen, the title shows the joined choice names in green with the arrow
		// selected. Otherwise it shows the option name in the layout's own color.
		if (bundleOptionHolder.selectedChoices.size() > 0) {
			bundleOptionHolder.titleTextView.setTextColor(context.getResources().getColor(R.color.rendavio_green));
			bundleOptionHolder.titleTextView.setText(JCBundleOption.getConcatChoice(bundleOptionHolder.selectedChoices));
			bundleOptionHolder.arrowImageView.setSelected(true);
		}
		else
			bundleOptionHolder.titleTextView.setText(bundleOption.name);
		
		if (bundleOptionHolder.selectedChoices.size() > 0) {
			// Only the last selected choice decides whether the quantity text turns green.
			JCChoice choice = bundleOptionHolder.selectedChoices.get(bundleOptionHolder.selectedChoices.size() - 1);
			if (choice.isQuantity)
				bundleOptionHolder.quantityTextView.setTextColor(context.getResources().getColor(R.color.rendavio_green));
		}
		
		// A selectedQuantity of -1 is displayed as "0".
		bundleOptionHolder.quantityTextView.setText(String.valueOf(Math.max(0, bundleOptionHolder.selectedQuantity)));

		bundleOptionHolder.optionView.setOnClickListener(onClickListener);
		
		// Buy request choices for this option replace the defaults selected above.
		if (buyRequest != null && buyRequest.bundleOptions != null) {
			for (int i = 0; i < buyRequest.bundleOptions.size(); i++) {
				int key = buyRequest.bundleOptions.keyAt(i);
				Set<Integer> value = buyRequest.bundleOptions.get(key);
				
				// With no entry for this option the defaults stay. A matching entry whose ids
				// match no choice empties the list.
				if (bundleOption.optionId == key) {
					bundleOptionHolder.selectedChoices.clear();
					for (JCChoice choice : bundleOption.choices) {
						if (value.contains(choice.choiceId))
							bundleOptionHolder.selectedChoices.add(choice);
					}
				}		
			}

			// Quantities are read only inside this branch, so a request that has quantities but no
			// bundleOptions map keeps the default quantity.
			if (buyRequest.bundleOptionQties != null) {
				for (int i = 0; i < buyRequest.bundleOptionQties.size(); i++) {
					int key = buyRequest.bundleOptionQties.keyAt(i);
					int value = buyRequest.bundleOptionQties.get(key);
					
					if (bundleOption.optionId == key) {
						bundleOptionHolder.selectedQuantity = value;
						break;
					}
				}
			}
			
			// Runs whenever the request has a bundleOptions map, even with no entry for this
			// option. An empty selection goes to reset, which leaves selectedChoices null and
			// selectedQuantity -1 instead of an empty list.
			setSelectedBundleOption(context, bundleOptionHolder, bundleOption, bundleOptionHolder.selectedChoices, bundleOptionHolder.selectedQuantity);
		}

		return bundleOptionHolder;
	}
	
	/**
	 * Applies one attribute's pick to every row, so later rows get enabled or disabled. Does
	 * nothing for a null or empty list or a null attribute.
	 */
	public static void setSelectedConfigureOption(Context context, ArrayList<ConfigurableOptionHolder> configurableOptionHolderArray, JCAttribute attribute, JCOption option) {
		if (configurableOptionHolderArray != null && configurableOptionHolderArray.size() > 0 && attribute != null) {
			for (ConfigurableOptionHolder configurableOptionHolder : configurableOptionHolderArray) {
				setSelectedConfigureOption(context, configurableOptionHolder, attribute, option);
			}
		}
	}
	
	/**
	 * Has three outcomes by position. The row for the same attribute (by equals) takes the option,
	 * or resets when option is null. The row exactly one position later is enabled and gets
	 * option.productIds. Any row further on is disabled and reset. Rows at earlier positions are
	 * untouched. For example, with rows at positions 0, 1 and 2, a pick at 0 enables row 1 and
	 * resets row 2, while a null pick at 0 disables both.
	 */
	public static void setSelectedConfigureOption(Context context, ConfigurableOptionHolder configurableOptionHolder, JCAttribute attribute, JCOption option) {
		if (configurableOptionHolder.attribute == null)
			return;

		if (configurableOptionHolder.attribute.equals(attribute)) {			
			configurableOptionHolder.option = option;
			if (option != null) {
				configurableOptionHolder.titleTextView.setText(option.label);
				configurableOptionHolder.titleTextView.setTextColor(context.getResources().getColor(R.color.rendavio_green));
				configurableOptionHolder.arrowImageView.setSelected(true);
			}
			else
				configurableOptionHolder.reset(context);
		}
		else {
			if (configurableOptionHolder.attribute.position == attribute.position + 1 && option != null) {
				configurableOptionHolder.enable = true;
                // Keeps the row's current option when the new productIds set equals the old one. A
                // first unlock, with productIds still null, always resets.
                if (configurableOptionHolder.productIds == null || !configurableOptionHolder.productIds.equals(option.productIds))
				    configurableOptionHolder.reset(context);
				configurableOptionHolder.productIds = option.productIds;
			} else if (configurableOptionHolder.attribute.position > attribute.position) {
				configurableOptionHolder.enable = false;
				configurableOptionHolder.reset(context);
			}
		}
	}
	
	/**
	 * Forwards to every holder, but only the holder whose bundleOption equals the given one
	 * changes.
	 */
	public static void setSelectedBundleOption(Context context, ArrayList<BundleOptionHolder> bundleOptionHolderArray, JCBundleOption bundleOption, ArrayList<JCChoice> choices, int quantity) {
		if (bundleOptionHolderArray != null && bundleOptionHolderArray.size() > 0 && bundleOption != null) {
			for (BundleOptionHolder bundleOptionHolder : bundleOptionHolderArray) {
				setSelectedBundleOption(context, bundleOptionHolder, bundleOption, choices, quantity);
			}			
		}
	}
	
	/**
	 * Non-empty choices are stored by reference together with the quantity, and the title shows
	 * their joined names. Null or empty choices reset the row.
	 */
	public static void setSelectedBundleOption(Context context, BundleOptionHolder bundleOptionHolder, JCBundleOption bundleOption, ArrayList<JCChoice> choices, int quantity) {
		if (bundleOptionHolder.bundleOption != null && bundleOptionHolder.bundleOption.equals(bundleOption)) {
			if (choices != null && choices.size() > 0) {
				bundleOptionHolder.titleTextView.setText(JCBundleOption.getConcatChoice(choices));
				bundleOptionHolder.titleTextView.setTextColor(context.getResources().getColor(R.color.rendavio_green));
				bundleOptionHolder.arrowImageView.setSelected(true);
				bundleOptionHolder.quantityTextView.setText(String.valueOf(Math.max(0, quantity)));
				bundleOptionHolder.selectedChoices = choices;
				bundleOptionHolder.selectedQuantity = quantity;
			} else {
				bundleOptionHolder.reset(context);
			}
		}
	}
	
	/**
	 * Unlike the other setters, this writes the quantity into the shared JCGroupOption model's
	 * qty, not into selectedQuantity. It updates only the first matching holder and displays the
	 * raw value without clamping it.
	 */
	public static void setSelectedGroupOption(Context context, ArrayList<GroupOptionHolder> groupOptionHolderArray, JCGroupOption groupOption, int quantity) {
		if (groupOptionHolderArray != null && groupOptionHolderArray.size() > 0 && groupOption != null) {
			for (GroupOptionHolder groupOptionHolder : groupOptionHolderArray) {
				if (groupOptionHolder.groupOption.equals(groupOption)){
					groupOptionHolder.groupOption.qty = quantity;
					groupOptionHolder.quantityTextView.setText(String.valueOf(groupOptionHolder.groupOption.qty));
					return;
				}
			}			
		}
	}
}
