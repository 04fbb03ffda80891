/*
 * Shows one product, loaded by the id in the launching intent, and lets the user add it to the
 * cart, buy it at once, save it to a wishlist or share it. onCreate binds the views into a
 * ViewHolder and requests the product detail. The callback stores the product and builds the photo
 * pager, header, description, special rules, related products and certificates, plus the option
 * rows for grouped, configurable or bundle products when not in read mode. Cart and wishlist
 * actions follow one flow: fetch an id if none is cached, build buy requests from the option state
 * in setupBuyRequest, then add or update, with the manager callbacks finishing the work. The
 * buyNow flag set on click tells those callbacks whether to show a confirmation dialog or open the
 * cart.
 */
package com.rendavio.jancartui4.Activity;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.rendavio.jancartapi.Helper.JCAPIHelper;
import com.rendavio.jancartapi.Helper.JCAccountHelper;
import com.rendavio.jancartapi.Manager.JCAuthorizationManager;
import com.rendavio.jancartapi.Manager.JCCartManager;
import com.rendavio.jancartapi.Manager.JCCartManager.JCCartManagerListener;
import com.rendavio.jancartapi.Manager.JCProductManager;
import com.rendavio.jancartapi.Manager.JCProductManager.JCProductManagerListener;
import com.rendavio.jancartapi.Manager.JCWishlistManager;
import com.rendavio.jancartapi.Manager.JCWishlistManager.JCWishlistManagerListener;
import com.rendavio.jancartapi.Model.JCAttribute;
import com.rendavio.jancartapi.Model.JCBundleOption;
import com.rendavio.jancartapi.Model.JCBuyRequest;
import com.rendavio.jancartapi.Model.JCCart;
import com.rendavio.jancartapi.Model.JCChoice;
import com.rendavio.jancartapi.Model.JCFilter;
import com.rendavio.jancartapi.Model.JCImage;
import com.rendavio.jancartapi.Model.JCOption;
import com.rendavio.jancartapi.Model.JCPaymentMethod;
import com.rendavio.jancartapi.Model.JCProduct;
import com.rendavio.jancartapi.Model.JCProduct.JCProductType;
import com.rendavio.jancartapi.Model.JCRule;
import com.rendavio.jancartapi.Model.JCShippingMethod;
import com.rendavio.jancartapi.Model.JCWishlist;
import com.rendavio.jancartui4.Adapter.SlidePagerAdapter;
import com.rendavio.jancartui4.Fragment.Dialog.CertDialog;
import com.rendavio.jancartui4.Fragment.Dialog.SharePopUpDialog;
import com.rendavio.jancartui4.Fragment.Dialog.UseDialog;
import com.rendavio.jancartui4.Fragment.Dialog.UseDialog.UseDialogListener;
import com.rendavio.jancartui4.Helper.JCCurrencyHelper;
import com.rendavio.jancartui4.Helper.JCOptionHelper;
import com.rendavio.jancartui4.Helper.JCOptionHelper.BundleOptionHolder;
import com.rendavio.jancartui4.Helper.JCOptionHelper.ConfigurableOptionHolder;
import com.rendavio.jancartui4.Helper.JCOptionHelper.GroupOptionHolder;
import com.rendavio.jancartui4.RendavioApplication;
import com.rendavio.jancartui4.R;
import com.rendavio.jancartui4.View.JCScrollView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives its own button clicks and the cart and wishlist manager callbacks; the option holder
 * lists (groupOptionHolderArray and the others) and the option dialogs it uses are inherited from
 * the base activity.
 */
public class ProductDetailActivity extends OptionRootActivity implements JCCartManagerListener,OnClickListener,JCWishlistManagerListener{
    
    protected ViewHolder viewHolder;

    /**
     * Comes from the "productid" intent extra and is 0 when the extra is absent; it is the only
     * input to the detail request.
     */
    private int productId;
    private UseDialog successDialog;
    /**
     * Rebuilt from scratch on every setupBuyRequest call; it is the single request sent for every
     * product that has no group options.
     */
    private JCBuyRequest preBuyRequest;
    /**
     * One request per group option, rebuilt by setupBuyRequest for grouped products; the wishlist
     * flow removes its first element, so its size can shrink between building and sending.
     */
    private ArrayList<JCBuyRequest> buyRequestArr;
    private UseDialog groupDialog;
    public CertDialog certDialog;
    /**
     * Stays null until the detail callback runs; onStart and the share button check for that
     * before using it.
     */
    private JCProduct product;
    /**
     * After setupPhotoView this holds the screen width divided by 480, used as a scale factor for
     * the page indicator background.
     */
    private int scr_width; //螢幕寬
    /**
     * Set from the "readmode" intent extra; when true, purchase controls are hidden and no option
     * rows are built.
     */
    private boolean readMode = false;
    /**
     * 0 means no cart id is known yet; a positive id makes cart actions update that cart instead
     * of creating one, and a "quote_not_exists" reply resets it to 0.
     */
    private int cartId;
    /**
     * True from a Buy Now click until the cart call succeeds; the cart callbacks use it to pick
     * between the added-to-cart dialog and opening the cart.
     */
    private boolean buyNow;
    /**
     * Works like cartId: 0 makes the like button first ask for a wishlist id, a positive id sends
     * updates to that wishlist.
     */
    private int wishlistId;
    
    public int getProductId(){
    	return productId;
    }

    protected void setupViewForOnce() {

        // Requests the product asynchronously; loading is started after the request is issued and
        // is stopped in both the success and connection-failure callbacks.
        JCProductManager.getInstance().getProductDetail(productId, null, new JCProductManagerListener() {

            @Override
            public void didGetProducts(ArrayList<JCProduct> products,
                    int totalCount, ArrayList<JCFilter> filterArray, Error error) {

            }

            @Override
            public void didGetProductDetail(JCProduct product, Error error) {
                stopLoading();
                // The product is stored before the views are built so that onStart rebuilds and
                // the click handlers read this same object.
                ProductDetailActivity.this.product = product;
                setupView(product);
                setupStyle();
                // Replaces the default action bar title with the product name.
                didGetProduct(product);
            }

            @Override
            public void didFailedToConnect(Error error) {
            	stopLoading();
            	showMsg(R.string.error_network);
            }

        });
        startLoading();
    }
    
	    @Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}
	/**
	 * The setup methods only append rows to these four containers, so they must be emptied before
	 * setupView runs again or every section would appear twice; the photo pager and header are
	 * overwritten rather than appended, so they need no clearing.
	 */
	private void resetData() {
		viewHolder.specialDetailView.removeAllViews();
		viewHolder.relatedProductView.removeAllViews();
		viewHolder.cerView.removeAllViews();
		viewHolder.detailView.removeAllViews();
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_detail);
        
        viewHolder = new ViewHolder();
        viewHolder.scrollView = (JCScrollView)findViewById(R.id.scroll_view);
        viewHolder.photoView = (ViewPager)findViewById(R.id.photo_view);
        viewHolder.headerView = (RelativeLayout)findViewById(R.id.header_view); 
        viewHolder.detailView = (LinearLayout)findViewById(R.id.detail_view);
        viewHolder.specialDetailView = (LinearLayout)findViewById(R.id.special_detail_view);
        viewHolder.cerView = (LinearLayout)findViewById(R.id.cer_view);
        viewHolder.relatedProductView = (LinearLayout)findViewById(R.id.related_product_view);
        viewHolder.lo_buy_now_button = (ViewGroup)findViewById(R.id.lo_buy_now_button);
        viewHolder.footer_view = (ViewGroup)findViewById(R.id.footer_view);
        viewHolder.lo_price = (ViewGroup)findViewById(R.id.lo_price);
        viewHolder.lo_original_price = (ViewGroup)findViewById(R.id.lo_original_price);
        
        viewHolder.nameTextView = (TextView)viewHolder.headerView.findViewById(R.id.name_text_view);
        viewHolder.stockTextView = (TextView)viewHolder.headerView.findViewById(R.id.stock_text_view);
        viewHolder.product_code_text_view = (TextView)viewHolder.headerView.findViewById(R.id.product_code_text_view);
        viewHolder.priceTextView = (TextView)viewHolder.headerView.findViewById(R.id.price_text_view);
        viewHolder.originalPriceTextView = (TextView)viewHolder.headerView.findViewById(R.id.original_price_text_view);
        viewHolder.tv_label_price = (TextView)viewHolder.headerView.findViewById(R.id.tv_label_price);
        viewHolder.addToCartButton = (ViewGroup)viewHolder.headerView.findViewById(R.id.add_to_cart_button);
        viewHolder.buyNowButton = (Button)findViewById(R.id.buy_now_button);
        viewHolder.buyNowButton.setOnClickListener(this);
        viewHolder.buyNowButton.setText(R.string.buy_now);
        viewHolder.btn_like = (ImageView) findViewById(R.id.btn_like);
        viewHolder.btn_like.setOnClickListener(this);
        viewHolder.btn_share = (ImageView) findViewById(R.id.btn_share);
        viewHolder.btn_share.setOnClickListener(this);
        viewHolder.img_organic = (ImageView)findViewById(R.id.img_organic);
        viewHolder.img_special_label = (ImageView)findViewById(R.id.img_special_label);
        
        Intent intent = getIntent();
        // Without the extra the id is 0, and the detail request is made with 0.
        productId = intent.getIntExtra("productid",0);
        readMode = intent.getBooleanExtra("readmode", false);
        cartId = 0;
        wishlistId = 0;
        
        setupActionBar(); 
       
        setupViewForOnce();
        
        // Read mode hides every way to buy: the header cart button, the buy-now bar, the footer
        // and the base activity's cart button.
        if (readMode) {
        	viewHolder.addToCartButton.setVisibility(View.GONE);
        	viewHolder.lo_buy_now_button.setVisibility(View.GONE);
        	viewHolder.footer_view.setVisibility(View.GONE);
        	btn_cart.setVisibility(View.GONE);
        } else {
        	viewHolder.addToCartButton.setVisibility(View.VISIBLE);
        	viewHolder.lo_buy_now_button.setVisibility(View.VISIBLE);
        }
    }
    
    @Override
    protected void onStart() {
    	super.onStart();
    	
    	// The product is null until the detail callback has run, so a start before that rebuilds
    	// nothing; later starts, such as returning from the cart, redraw everything from the
    	// stored product.
    	if (product != null) {
    		resetData();
    		setupView(product);
    	}
    }

    /**
     * Order matters for detailView: the description and attribute rows are appended first, so any
     * option rows for grouped, configurable or bundle products land below them.
     */
    protected void setupView(JCProduct product) {
        
        setupPhotoView(product.images);
        setupHeaderView(product);
        setupDetailView(product);
        setupSpecialDetailView(product);
        setupRelatedProductView(product);
        setupCerView(product);

        // Products of other types, and every product in read mode, get no option rows.
        if (!readMode)
        switch (product.type) {
            case kProductType_Grouped:                 
                setupGroupedView(product); 
                break;                  
            case kProductType_Configurable:
                setupConfigurableView(product);                    
                break;
            case kProductType_Bundle:
                setupBundleView(product);
                break;
            default:
                break;
        }
    }

    protected void setupGroupedView(JCProduct product) {
        
        if (product.type==JCProductType.kProductType_Grouped && product.groupOptions!=null && product.groupOptions.size()>0) {
            groupOptionHolderArray = new ArrayList<JCOptionHelper.GroupOptionHolder>();
            LayoutInflater inflater = getLayoutInflater();
            for (int i=0;i<product.groupOptions.size();i++) {
            	// The loop index is copied to a final local so each row's listener opens the
            	// dialog for its own group option.
            	final int index = i;
                GroupOptionHolder holder = JCOptionHelper.getGroupOptionHolder(this,inflater, product.groupOptions.get(i), null,new OnClickListener() {

					@Override
					public void onClick(View v) {
						// The loop only confirms that the tapped view is a row of the current
						// holder list; the dialog index comes from the captured value, not from
						// the loop.
						for (GroupOptionHolder holder : groupOptionHolderArray) {
							if (v.equals(holder.optionView)) {
								showGroupDialog(index);
								break;
							}
						}
					}
				});
                
                // Only the first row starts with enable set; the other rows start disabled.
                if (i!=0) {
                    holder.enable = false;
                }
                
                viewHolder.detailView.addView(holder.optionView);
                groupOptionHolderArray.add(holder);
            }
        }
    }

    /**
     * Asks for a quantity for one group option and writes it back to the product model, which is
     * where setupBuyRequest later reads it.
     */
    private void showGroupDialog(final int index) {
    	groupDialog = new UseDialog(new UseDialogListener(){

    		@Override
    		public void useOnClick(String output) {
    			int outputInt = 0;
    			// A null or empty answer counts as quantity 0; any other text goes to
    			// Integer.parseInt, which throws NumberFormatException for non-numeric input.
    			if (output != null && !output.isEmpty() && !output.equals("")) {
    				outputInt = Integer.parseInt(output);
    			}
    			// The quantity is stored on the group option itself, so it survives until
    			// setupBuyRequest turns each option into a buy request.
    			product.groupOptions.get(index).qty = outputInt;
    			setSelectGroupOption(product.groupOptions.get(index), outputInt);
    		}

    		@Override
    		public void closeOnClick() {

    		}

    	},getStringFromRes(R.string.group_product_amount), getStringFromRes(R.string.btn_enter), getResources().getString(R.string.tv_close), true, true);

    	groupDialog.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.fullpagedialog);
    	if(!groupDialog.isAdded())        	
    		groupDialog.show(getSupportFragmentManager(), "groupDialog");		
    }
    
    protected void setupConfigurableView(JCProduct product) {
        
        if (product.type==JCProductType.kProductType_Configurable && product.attributes!=null && product.attributes.size()>0) {
            configurableOptionHolderArray = new ArrayList<JCOptionHelper.ConfigurableOptionHolder>();
            LayoutInflater inflater = getLayoutInflater();
            for (int i=0;i<product.attributes.size();i++) {
                ConfigurableOptionHolder holder = JCOptionHelper.getConfigurableOptionHolder(this, inflater, product.attributes.get(i), null
                        , new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                for (ConfigurableOptionHolder holder : configurableOptionHolderArray) {
                                    if (v.equals(holder.optionView)) {
                                        // Taps on disabled rows are ignored; as in the grouped
                                        // view, only the first attribute row starts enabled.
                                        if (holder.enable) {
                                            // The holder's current attribute, option and candidate
                                            // product ids are passed on, and that call opens the
                                            // configurable option dialog.
                                            didSelectConfigurableAttribute(holder.attribute,holder.option,holder.productIds);
                                        }
                                        
                                        break;
                                    }
                                }
                            }
                        });
                
                if (i!=0) {
                    holder.enable = false;
                }
                
                viewHolder.detailView.addView(holder.optionView);
                configurableOptionHolderArray.add(holder);
            }
        }
    }
    
    protected void setupBundleView(JCProduct product) {
        
        if (product.type==JCProductType.kProductType_Bundle && product.bundleOptions!=null && product.bundleOptions.size()>0) {
            LayoutInflater inflater = getLayoutInflater();
            // A single "choose options" heading is added above all bundle rows.
            LinearLayout layout = (LinearLayout)inflater.inflate(R.layout.view_product_detail_title, null);
            TextView titleTextView = (TextView)layout.findViewById(R.id.tv_product_title);
            titleTextView.setText(R.string.product_detail_choose_options);
            viewHolder.detailView.addView(layout);
            
            bundleOptionHolderArray = new ArrayList<JCOptionHelper.BundleOptionHolder>();
            for (int i=0;i<product.bundleOptions.size();i++) {
                BundleOptionHolder holder = JCOptionHelper.getBundleOptionHolder(this, inflater, product.bundleOptions.get(i), null
                        , new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                for (BundleOptionHolder holder : bundleOptionHolderArray) {
                                    if (v.equals(holder.optionView)) {
                                        // Forwards the holder's current choices and quantity so
                                        // the bundle dialog opens with the existing selection.
                                        didSelectBundleOption(holder.bundleOption, holder.selectedChoices, holder.selectedQuantity);
                                        break;
                                    }
                                }
                            }
                        });
                viewHolder.detailView.addView(holder.optionView);
                bundleOptionHolderArray.add(holder);
            }
        }
    }
    
    protected void setupSpecialDetailView(JCProduct product){
    	// With no rules the container is left at its layout visibility; otherwise each rule adds
    	// one text row.
    	if (product.rules != null){    		
    		viewHolder.specialDetailView.setVisibility(View.VISIBLE);
    		for(int i=0; i<product.rules.size(); i++){
    			JCRule rule =  product.rules.get(i);
    			TextView specialRule = (TextView)getLayoutInflater().inflate(R.layout.view_product_detail_special,null);
    			// A null type formats quantity, base currency and price; "TYPE1" shows a discount
    			// and "TYPE2" a gift; any other type still adds a row, but with no text set.
    			if(rule.type == null){
    				specialRule.setText(getResources().getString(R.string.product_detail_spcial_type_null,rule.qty, JCCurrencyHelper.getInstance().getCurrency().baseCurrency, rule.price));
    			}else if(rule.type.equals("TYPE1")){
    				specialRule.setText(getResources().getString(R.string.product_detail_spcial_type_one,rule.from, rule.catName, rule.discount));
    			}else if(rule.type.equals("TYPE2")){
    				specialRule.setText(getResources().getString(R.string.product_detail_spcial_type_two,rule.from, rule.catName, rule.giftName));
    			}
    			viewHolder.specialDetailView.addView(specialRule);
    		}
    	}
    }    
    
    protected void setupRelatedProductView(final JCProduct product){
    	if(product != null && product.relatedProduct != null){
    		int count = product.relatedProduct.size();
    		LinearLayout layout = (LinearLayout)getLayoutInflater().inflate(R.layout.view_product_detail_title, null);
            TextView titleTextView = (TextView)layout.findViewById(R.id.tv_product_title);
            titleTextView.setText(R.string.product_detail_related_product);
            viewHolder.relatedProductView.addView(layout);
            
            HorizontalScrollView scrollView = new HorizontalScrollView(this);
    		LinearLayout scrollLayout = new LinearLayout(this);
    		// Both the strip height and each tile are 200 in pixels, because LayoutParams sizes
    		// are raw pixels.
    		LayoutParams param = new LayoutParams(LayoutParams.MATCH_PARENT,200);
    		
    		scrollView.setLayoutParams(param);   
            scrollLayout.setOrientation(LinearLayout.HORIZONTAL);
    		
    		for(int i=0; i<count; i++){   		
    			final int j = i;
    			final ArrayList<JCProduct> finalRelatedProduct = product.relatedProduct;
    			// Related products with an empty image list get no tile, so the strip can hold
    			// fewer tiles than there are related products.
    			if(finalRelatedProduct.get(j).images.size() != 0){
    				RelativeLayout rLayout = (RelativeLayout)getLayoutInflater().inflate(R.layout.adapter_view_product_detail_related_product, null);
    				ImageView image = (ImageView)rLayout.getChildAt(0);
    				// Image URLs are relative; the full address is the "API_DOMAIN_DASH" config
    				// value with the image url appended.
    				ImageLoader.getInstance().displayImage(JCAPIHelper.getInstance().getConfig("API_DOMAIN_DASH")+finalRelatedProduct.get(j).images.get(0).url, image);
    				rLayout.setLayoutParams(new LayoutParams(200, 200));
    				image.setOnClickListener(new OnClickListener(){
                       
    					@Override
    					public void onClick(View v) {
    						// Tapping a tile opens another instance of this activity for the
    						// related product, stacked on top of the current one.
    						Intent intent = new Intent(ProductDetailActivity.this,ProductDetailActivity.class);
    						intent.putExtra("productid", finalRelatedProduct.get(j).productId);
    						ProductDetailActivity.this.startActivity(intent);
    					}
    				});
    				scrollLayout.addView(rLayout);
    			}
    		}
    		scrollView.addView(scrollLayout);
    		viewHolder.relatedProductView.addView(scrollView);
    	}
    }
    
    protected void setupCerView(final JCProduct product){
    	if(product != null && product.certificate != null){
    		int count = product.certificate.size();
    		LinearLayout layout = (LinearLayout)getLayoutInflater().inflate(R.layout.view_product_detail_title,null);
    		TextView titleTextView = (TextView)layout.findViewById(R.id.tv_product_title);
    		titleTextView.setText(R.string.product_detail_cert);
    		viewHolder.cerView.addView(layout);
    		
    		HorizontalScrollView scrollView = new HorizontalScrollView(this);
    		LayoutParams param = new LayoutParams(LayoutParams.MATCH_PARENT,200);
    		scrollView.setLayoutParams(param);    		
    		LinearLayout scrollLayout = new LinearLayout(this);
    		scrollLayout.setOrientation(LinearLayout.HORIZONTAL);
    		
    		for(int i = 0; i < count; i++){
    			final int j = i;
    			final ArrayList<JCImage> finalCert = product.certificate;
    			ImageView logo = (ImageView)getLayoutInflater().inflate(R.layout.adapter_view_product_detail_cert,null);
        		// Certificate logos use the same relative-URL scheme as the related product tiles.
        		ImageLoader.getInstance().displayImage(JCAPIHelper.getInstance().getConfig("API_DOMAIN_DASH")+product.certificate.get(i).url, logo);
        		
    			logo.setOnClickListener(new OnClickListener(){
    				@Override
    				public void onClick(View v) {
    					// The dialog gets the whole certificate list plus the tapped index, so it
    					// opens on that logo.
    					showCertDialog(finalCert, j);
    				}
                });
        		scrollLayout.addView(logo);
        	}
    		scrollView.addView(scrollLayout);
    		viewHolder.cerView.addView(scrollView);
    	}
    }
    
    /**
     * Always adds a description heading and value row, then a heading and value row for each
     * attribute that has content.
     */
    protected void setupDetailView(JCProduct product) {
    	
    	LinearLayout layout_detail = (LinearLayout)getLayoutInflater().inflate(R.layout.view_product_detail_title, null);
    	TextView titleTextView = (TextView)layout_detail.findViewById(R.id.tv_product_title);
        titleTextView.setText(R.string.product_detail_description);
        viewHolder.detailView.addView(layout_detail);
    	TextView valueTextView = (TextView)getLayoutInflater().inflate(R.layout.view_product_detail_value, null);
    	if (product.description != null) {
    		// Html.fromHtml parses the markup; the "+" with a newline turns the result into a
    		// plain String and leaves a blank line before the next heading.
    		valueTextView.setText(Html.fromHtml(product.description) + "\n");
    	} else {
    		valueTextView.setText("");
    	}
    	viewHolder.detailView.addView(valueTextView);
 
    	if (product.attributes!=null) {
            for (int i=0;i<product.attributes.size();i++) {
            	LinearLayout layout_attr = (LinearLayout)getLayoutInflater().inflate(R.layout.view_product_detail_title, null);
            	
            	// Attributes with null content add nothing, not even their heading; the inner null
            	// check below therefore always takes its first branch.
            	if(product.attributes.get(i).content != null){
	            	TextView titleTextView_attr = (TextView)layout_attr.findViewById(R.id.tv_product_title);
	            	titleTextView_attr.setText(product.attributes.get(i).label);
	                viewHolder.detailView.addView(layout_attr);
	                TextView valueTextView_attr = (TextView)getLayoutInflater().inflate(R.layout.view_product_detail_value, null);
	                if (product.attributes.get(i).content != null) {
	                	valueTextView_attr.setText(Html.fromHtml(product.attributes.get(i).content) + "\n");
	            	} else {
	            		valueTextView_attr.setText("");
	            	}
	                viewHolder.detailView.addView(valueTextView_attr);
            	}
            }
        }
    }
    
    /**
     * Shows at most one discounted price next to the original price, chosen by
     * getBetterPriceNameCode for the current customer.
     */
    private void setupPriceTag(JCProduct product){
    	int nameCode = JCProduct.getBetterPriceNameCode(product,RendavioApplication.customer);
    	// Code 0 hides the price block; 1, 2 and 3 show the special, member and VIP price with a
    	// matching label, and any other code leaves the block as it was.
    	if (nameCode == 0) {
    		viewHolder.lo_price.setVisibility(View.GONE);
    		viewHolder.priceTextView.setText("");
    	} else if (nameCode == 1) {
    		viewHolder.lo_price.setVisibility(View.VISIBLE);
    		// The price is scaled by the currency helper ratio and given two decimals: a
    		// specialPrice of 100 with ratio 0.5 shows as the currency prefix followed by "50.00".
    		viewHolder.priceTextView.setText(String.format("%s%.2f", JCAccountHelper.currency,product.specialPrice*JCCurrencyHelper.getInstance().getRatio()));
    		viewHolder.tv_label_price.setText(getStringFromRes(R.string.label_special_price));
    	} else if (nameCode == 2) {
    		viewHolder.lo_price.setVisibility(View.VISIBLE);
    		viewHolder.priceTextView.setText(String.format("%s%.2f", JCAccountHelper.currency,product.memberPrice*JCCurrencyHelper.getInstance().getRatio()));
    		viewHolder.tv_label_price.setText(getStringFromRes(R.string.label_member_price));
    	} else if (nameCode == 3) {
    		viewHolder.lo_price.setVisibility(View.VISIBLE);
    		viewHolder.priceTextView.setText(String.format("%s%.2f", JCAccountHelper.currency,product.vipPrice*JCCurrencyHelper.getInstance().getRatio()));
    		viewHolder.tv_label_price.setText(getStringFromRes(R.string.label_vip_price));
    	}
    }

    /**
     * Fills the header with the new/sale badge, stock state, product code, name, organic or
     * natural badge, the prices, and wires the add-to-cart button.
     */
    protected void setupHeaderView(JCProduct product) {
    	//產生Labels
    	if((product.new_label && !product.sale_label))
        	viewHolder.img_special_label.setImageResource(R.drawable.label_new); 
        if((product.sale_label && !product.new_label))
        	viewHolder.img_special_label.setImageResource(R.drawable.label_discount);
        if((product.new_label && product.sale_label))
        	viewHolder.img_special_label.setImageResource(R.drawable.label_new_discount); 
        // The four tests cover every combination of the two flags, so the badge is always reset;
        // resource 0 clears the image.
        if((!product.new_label && !product.sale_label))
        	viewHolder.img_special_label.setImageResource(0);       

        if (product.inStock) {
            viewHolder.stockTextView.setText(R.string.in_stock);
        }
        else {
            viewHolder.stockTextView.setText(R.string.out_stock);
        }
        // With a null sku the product code text is left unchanged.
        if (product.sku != null)
           viewHolder.product_code_text_view.setText(this.getResources().getString(R.string.product_code,product.sku));
        viewHolder.nameTextView.setText(product.name);
        
        // When both flags are set the natural badge wins because it is applied last; with neither
        // flag the image is not touched.
        if (product.organic)
        	viewHolder.img_organic.setImageResource(R.drawable.label_organic);
        if (product.natural)
        	viewHolder.img_organic.setImageResource(R.drawable.label_natural);
        
        setupPriceTag(product);
        viewHolder.stockTextView.setVisibility(View.VISIBLE);
        
        // The original price is shown only when positive and uses JCAccountHelper.ratio, while the
        // discounted price uses the currency helper ratio.
        if(product.price > 0){
        	viewHolder.lo_original_price.setVisibility(View.VISIBLE);
        	viewHolder.originalPriceTextView.setText(String.format("%s%.2f", JCAccountHelper.currency,product.price*JCAccountHelper.ratio));
        }else{
        	viewHolder.lo_original_price.setVisibility(View.GONE);
        }
        // The click goes to this activity's onClick, which starts the cart flow.
        viewHolder.addToCartButton.setOnClickListener(this);
    }

    /**
     * Empty hook called once after the first setupView; subclasses can override it.
     */
    protected void setupStyle() {
        
    }

    protected void setupPhotoView(ArrayList<JCImage> images) {   	
    	Display display = getWindowManager().getDefaultDisplay();
    	Point size = new Point();
    	display.getSize(size);     
    	scr_width = size.x;   
    	// Integer division turns the width into a scale factor: 1080 px gives 2, 720 px gives 1,
    	// and anything under 480 px gives 0.
    	scr_width /= 480;
    	
        // With no images, no adapter is set and the pager stays empty.
        if (images!=null && images.size()>0) {
        	ArrayList<String> images_url = new ArrayList<String>();
            for (int i=0;i<images.size();i++) {
        		images_url.add(images.get(i).url);
        	}
        	if (images_url.size()==0) {        		
        		images_url.add(R.drawable.img_product_default_1+"");
	        } 

            SlidePagerAdapter adapter = new SlidePagerAdapter(this, images_url);
            viewHolder.photoView.setAdapter(adapter);
            
            // The dot indicator and its background are set up only when there is more than one
            // photo to page through.
            if(images.size() > 1){            	
	            View bg_indicator = findViewById(R.id.bg_indicator);  
	            CirclePageIndicator cpi = (CirclePageIndicator)findViewById(R.id.pager_indicator);
	            cpi.setViewPager(viewHolder.photoView);
	            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
	            // The background widens by 30 units per photo: 3 photos on a 1080 px screen give 3
	            // * 30 * 2 = 180 px, with margins of -30 px left and -10 px top and bottom.
	            params.width = images.size() * 30 * scr_width;
	            params.setMargins(scr_width*-15, scr_width*-5, 0, scr_width*-5);
	            params.addRule(RelativeLayout.ALIGN_BOTTOM,R.id.pager_indicator);
	            params.addRule(RelativeLayout.ALIGN_TOP,R.id.pager_indicator);
	            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
	            bg_indicator.setLayoutParams(params);
            }
        }
    }
    
    /**
     * Builds preBuyRequest (and buyRequestArr for grouped products) from the current option state
     * and returns whether the request may be sent; a null product or an unlisted product type
     * returns false.
     */
    private boolean setupBuyRequest() {
        
        boolean validOptions = false;
        
        preBuyRequest = new JCBuyRequest();
        
        if (product!=null) {
            
            preBuyRequest.productId = product.productId;
            // The main request always asks for quantity 1; grouped products carry their quantities
            // in buyRequestArr instead.
            preBuyRequest.qty = 1;
            
            switch (product.type) {
            case kProductType_Simple:
                validOptions = true;
                break;
            case kProductType_Grouped:
            	validOptions = true;
            	buyRequestArr = new ArrayList<JCBuyRequest>();
                // Each group option becomes its own request with the quantity stored by the group
                // dialog.
                for (int i=0;i<product.groupOptions.size();i++) {
                	JCBuyRequest qRequest = new JCBuyRequest();
                	qRequest.productId = product.groupOptions.get(i).productId;
                	qRequest.qty = product.groupOptions.get(i).qty;
                	buyRequestArr.add(qRequest);
                }
                if (!validOptions){              
                    showMsg(getString(R.string.product_detail_add_to_cart_fail));
                }
                break;
            case kProductType_Configurable:
                validOptions = true;
                
                SparseIntArray superAttributes = new SparseIntArray();
                
                // Every attribute row must have both an attribute and an option; the first
                // incomplete row stops the loop and fails validation.
                for (ConfigurableOptionHolder holder : configurableOptionHolderArray) {
                    if (holder.attribute==null || holder.option==null) {
                        validOptions = false;
                        break;
                    } 
                    else{
                        // Maps attribute id to chosen option id, e.g. a colour attribute with id
                        // 92 and option 15 becomes the entry 92 -> 15.
                        superAttributes.put(holder.attribute.attributedId, holder.option.optionId);
                    }
                }
                preBuyRequest.superAttributes = superAttributes;
                
                if (!validOptions) {
                    showMsg("Invalid BuyRequest");
                }
                break;
            case kProductType_Bundle:
                validOptions = true;
                
                SparseArray<Set<Integer>> bundleOptions = new SparseArray<Set<Integer>>();
                SparseIntArray bundleOptionQties = new SparseIntArray();
                
                // Options with choices are sent as a set of choice ids; an optional option with no
                // choices is left out, while a required one fails validation.
                for (BundleOptionHolder holder : bundleOptionHolderArray) {
                    if(holder.bundleOption == null){
                        validOptions = false;
                        break;
                    }
                    else if(holder.selectedChoices != null && holder.selectedChoices.size() > 0){   
                        Set<Integer> choiceSet = new HashSet<Integer>();
                        for(JCChoice choice: holder.selectedChoices){
                            choiceSet.add(choice.choiceId);
                            // A quantity is recorded for the option when any chosen choice accepts
                            // a quantity or the holder already has a positive quantity.
                            if(choice.isQuantity || holder.selectedQuantity > 0){  
                                bundleOptionQties.put(holder.bundleOption.optionId, holder.selectedQuantity);
                            }
                        }
                        bundleOptions.put(holder.bundleOption.optionId, choiceSet);
                    }
                    else if(holder.bundleOption.isRequired){
                        validOptions = false;
                        break;
                    }
                }
                 
                preBuyRequest.bundleOptions = bundleOptions;
                preBuyRequest.bundleOptionQties = bundleOptionQties;

                if (!validOptions){              
                    showMsg(getString(R.string.product_detail_add_to_cart_fail));
                }
                break;
            default:
                break;
            }
        }
        
        return validOptions;
    }
    
    /**
     * Sends the built request: updates the known cart when cartId is positive, otherwise creates a
     * cart; the callbacks stop the loading indicator.
     */
    private void triggerAddToCart() {
        if (setupBuyRequest()) {
            if (cartId>0) {
            	// The test is on groupOptions being non-null rather than the product type, so any
            	// product carrying group options sends buyRequestArr.
            	if(product.groupOptions != null){
            		JCCartManager.getInstance().updateCart(cartId, buyRequestArr, this);
            	}else{
            		ArrayList<JCBuyRequest> buyRequests = new ArrayList<JCBuyRequest>();
            		buyRequests.add(preBuyRequest);
            		JCCartManager.getInstance().updateCart(cartId, buyRequests, this);
            	}
            }
            else {
            	if(product.groupOptions != null){
            		JCCartManager.getInstance().addCart(buyRequestArr, this);
            	}else{
            		ArrayList<JCBuyRequest> buyRequests = new ArrayList<JCBuyRequest>();
            		buyRequests.add(preBuyRequest);
            		JCCartManager.getInstance().addCart(buyRequests, this);
            	}
            }
            startLoading();
        }
        else {
            // On invalid options the loading started by onClick is stopped and buyNow is cleared,
            // so a later plain add-to-cart is not treated as Buy Now.
            stopLoading();
            buyNow = false;
        }
    }
    
    /**
     * Uses the same cart call as add-to-cart; the difference lies only in the buyNow flag set by
     * onClick before this runs.
     */
    private void triggerBuyNow() {
        triggerAddToCart();
    }
    
    /**
     * Same request-building step as the cart flow, but sent to the wishlist manager, and it leaves
     * buyNow untouched.
     */
    private void triggerAddtoWishlist(){
    	if (setupBuyRequest()) {
    		if (wishlistId>0) {
    			if(product.groupOptions != null){
    				JCWishlistManager.getInstance().updateWishlist(wishlistId, buyRequestArr, this);
    			}else{
    				ArrayList<JCBuyRequest> buyRequests = new ArrayList<JCBuyRequest>();
    				buyRequests.add(preBuyRequest);
    				JCWishlistManager.getInstance().updateWishlist(wishlistId, buyRequests, this);
    			}
    		
            }
            else {
                // A new wishlist takes one request: for a grouped product the first of
                // buyRequestArr makes it and didAddWishlist sends the others.
                JCWishlistManager.getInstance().addWishlist(product.groupOptions != null ? buyRequestArr.remove(0) : preBuyRequest, this);
            }
            startLoading();
        }
        else {
            stopLoading();
        }
    }
    
    private void showAddtocartDialog(){
    	// The success dialog is created once and reused for later additions; only its style and
    	// show call repeat.
    	if(successDialog == null){
    		successDialog = new UseDialog(new UseDialogListener(){

    			@Override
    			public void useOnClick(String input) {
    				//選擇前往購物車
    				RendavioApplication.tracker.send(new HitBuilders.EventBuilder()
    				.setCategory("Product Detail")
    				.setAction("Item Click")
    				.setLabel("Go to Shopping Cart")
    				.build());
    				// Choosing the cart button logs an analytics event and opens CartActivity;
    				// closing only logs the continue-shopping event.
    				Intent cartIntent = new Intent(ProductDetailActivity.this, CartActivity.class);
    				startActivity(cartIntent);
    			}

    			@Override
    			public void closeOnClick() {
    				//選擇繼續購物
    				RendavioApplication.tracker.send(new HitBuilders.EventBuilder()
					.setCategory("Product Detail")
					.setAction("Item Click")
					.setLabel("Continue Shopping")
					.build());
    			}

    		},getStringFromRes(R.string.added_to_cart),getResources().getString(R.string.tv_cart),getStringFromRes(R.string.contin_shopping));
    	}

    	successDialog.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.fullpagedialog);
    	successDialog.show(getSupportFragmentManager(),"successDialog");
    }
    
    private void showCertDialog(ArrayList<JCImage> imageList,int index){
		certDialog = new CertDialog(this,imageList,index);
		certDialog.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.fullpagedialog);
		certDialog.show(getSupportFragmentManager(), "certDialog");		
    }
    
    @Override
    public void onClick(View v) {
        
        // The base activity handles the click first; the branches below react only to this
        // screen's own buttons.
        super.onClick(v);
        
        if (v.equals(viewHolder.addToCartButton)) {
        	RendavioApplication.tracker.send(new HitBuilders.EventBuilder()
			.setCategory("Product Detail")
			.setAction("Item Click")
			.setLabel("Add to Cart")
			.build());
            startLoading();
            // Without a cart id the id is fetched first and didGetCartId then triggers the add;
            // loading is started before either path.
            if (cartId<=0) {
                JCCartManager.getInstance().getCartId(this);
            }
            else {
                triggerAddToCart();
            }
        }
        else if (v.equals(viewHolder.buyNowButton)) {
        	RendavioApplication.tracker.send(new HitBuilders.EventBuilder()
			.setCategory("Product Detail")
			.setAction("Item Click")
			.setLabel("Buy Now")
			.build());
            startLoading();
            // The flag is set before the id request so didGetCartId and the cart callbacks take
            // the Buy Now path.
            buyNow = true;
            if (cartId<=0) {
                JCCartManager.getInstance().getCartId(this);
            }
            else {
                triggerBuyNow();
            }
        }
        else if (v.equals(viewHolder.btn_like)){
        	// Liking needs a valid OAuth login; otherwise a login prompt is shown and nothing is
        	// sent.
        	if(JCAuthorizationManager.getInstance().isValidOAuth()){
        		if (wishlistId<=0) {
        			JCWishlistManager.getInstance().getWishlistId(this);
        		}else {
        			triggerAddtoWishlist();
        		}
        	}else{
        		showMsg(R.string.add_fav_login);
        	}
        }
        else if (v.equals(viewHolder.btn_share)){
        	String imageUrl = null;
    		if (product != null) {
    			// The share dialog gets the first product image, with the domain prefix, when one
    			// exists; otherwise the image URL stays null.
    			if (product.images!=null && !product.images.isEmpty()) {
    				imageUrl = JCAPIHelper.getInstance().getConfig("API_DOMAIN_DASH") + product.images.get(0).url;
    			}
    		}
    		// The product may not have loaded yet
    		if (product != null) {
	       SharePopUpDialog sharePopUpDialog = new SharePopUpDialog(product.description,imageUrl,product,this);
           sharePopUpDialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.fullpagedialog);
           sharePopUpDialog.show(getSupportFragmentManager(), "SharePopUpDialog");
    		}
        }
    }
    
    public class ViewHolder{
        public JCScrollView scrollView;
        public ViewPager photoView;
        
        public RelativeLayout headerView;
        public TextView nameTextView;
        public TextView stockTextView;
        public TextView product_code_text_view;
        public ViewGroup lo_price;
        public ViewGroup lo_original_price;
        public TextView priceTextView;
        public TextView tv_label_price;
        public TextView originalPriceTextView;
        public ViewGroup addToCartButton;     
        public Button buyNowButton;
        public ImageView btn_like;
        public ImageView btn_share;
        public ImageView img_organic;
        public ImageView img_special_label;
        public ViewGroup lo_buy_now_button;
        public ViewGroup footer_view;
        
        public LinearLayout specialDetailView;
        public LinearLayout detailView;
        public LinearLayout cerView;
        public LinearLayout relatedProductView;
    }
    
    /**
     * Stores whatever id comes back, without reading the error, and continues the flow chosen at
     * click time.
     */
    @Override
    public void didGetCartId(int cartId, Error error) {
        this.cartId = cartId;
        
        if (buyNow) {
            triggerBuyNow();
        }
        else {
            triggerAddToCart();
        }
    }

    /**
     * The cart listener callbacks from here down to didFailedToConnect that have empty bodies
     * cover requests this screen never makes.
     */
    @Override
    public void didGetCartCount(int count, Error error) {
        
    }
    
    @Override
    public void didGetCart(JCCart cart, Error error) {
    }
    
    @Override
    public void didAddCart(int cartId, Error error) {
        
        stopLoading();
        // On failure only an error message is shown.
        if (error!=null) {
            showMsg(getString(R.string.product_detail_add_to_cart_fail));
        }
        else {
        	// A plain add shows the success dialog; Buy Now clears the flag and opens the cart.
        	if (!buyNow) {
                didAddToCart(cartId);
            }
            else {
                buyNow = false;
                didBuyProduct(cartId);
            }
        }
        
    }
    
    @Override
    public void didUpdateCart(Error error) {
        
        stopLoading();
        if (error!=null) {
            
            try {
                
                // Expects the error message to be JSON shaped like
                // {"messages":{"error":[{"message":...}]}} and reads only the first entry.
                JSONArray errorArray = new JSONObject(error.getMessage()).getJSONObject("messages").getJSONArray("error");
                
                if (errorArray!=null && errorArray.length()>0 && errorArray.getJSONObject(0).getString("message").equals("quote_not_exists")) {
                    // A cart that no longer exists on the server is forgotten and the add is
                    // retried; with cartId at 0 the retry creates a new cart.
                    cartId = 0;
                    triggerAddToCart();
                }
            }
            catch (JSONException e) {
                // Error messages that are not JSON of that shape land here; any other error only
                // ends the loading indicator.
                e.printStackTrace();
            }
            
        }
        else {
            // A successful update follows the same dialog-or-cart choice as didAddCart.
            if (!buyNow) {
                didAddToCart(cartId);
            }
            else {
                buyNow = false;
                didBuyProduct(cartId);
            }
        }
    }
    
    @Override
    public void didDeleteCart(Error error) {
        
    }
    
    @Override
    public void didMergeCart(Error error) {
        
    }
    
    @Override
    public void didSetAddress(Error error) {
        
    }

    @Override
    public void willSetAddress(String encryptPassword, String keyIndex) {
        
    }

    @Override
    public void didGetShippingMethods(ArrayList<JCShippingMethod> shippingMethods, Error error) {
        
    }
    
    @Override
    public void didSetShippingMethod(Error error) {
        
    }

    @Override
    public void didGetPaymentMethods(ArrayList<JCPaymentMethod> paymentMethodArr, Error error) {
        
    }

    @Override
    public void didSetPaymentMethod(Error error) {
        
    }  
    
    @Override
    public void didFailedToConnect(Error error) {
    	// Shared connection-failure handler: ends loading and shows the network error message.
    	stopLoading();
    	showMsg(getStringFromRes(R.string.error_network));
    }

    @Override
    protected void setupActionBar() {
        // Assigned before the base setup runs, then the default title is set; didGetProduct later
        // replaces it with the product name.
        currentActivity = this;
        super.setupActionBar();
        mTitleTextView.setText(getStringFromRes(R.string.product_detail));
    }
    
    public void didGetProduct(JCProduct product) {
        if (product!=null) {
        	setActionBarTitle(product.name);
        }
    }

    /**
     * The cart id is not used; every successful plain add shows the same dialog.
     */
    public void didAddToCart(int cartId) {
    	showAddtocartDialog();
    }
    
    /**
     * Opens CartActivity for the Buy Now path; the cart id is not passed along.
     */
    public void didBuyProduct(int cartId) {
        Intent cartIntent = new Intent(this, CartActivity.class);
        startActivity(cartIntent);
    }
    
    public void didSelectConfigurableAttribute(JCAttribute attribute,JCOption option,Set<Integer> productIds){
        showConfigurableDialogFragment(attribute, option, productIds);
    }
    
    public void didSelectBundleOption(JCBundleOption bundleOption, ArrayList<JCChoice> choices,int quantity){
        showBundleDialogFragment(bundleOption, choices,quantity);
    }

	@Override
	public void didGetWishlistId(int wishlist_id, Error error) {
		// Stores the id and sends the wishlist request at once, whatever the error.
		wishlistId = wishlist_id; 
		triggerAddtoWishlist();
	}

	@Override
	public void didGetWishlist(JCWishlist wishlist, Error error) {
		
	}

	@Override
	public void didAddWishlist(int wishlist_id, Error error) {
		// For grouped products the first request created the wishlist; the remaining requests in
		// buyRequestArr are sent as an update, and didUpdateWishlist then shows the message.
		if (error == null && product.groupOptions != null && !buyRequestArr.isEmpty()) {
			JCWishlistManager.getInstance().updateWishlist(wishlist_id, buyRequestArr, this);
			return;
		}
		// Reached for non-grouped products, for a failed add, or when only one group request
		// existed.
		stopLoading();
		showMsg(getStringFromRes(R.string.success_process));
	}
	
	@Override
	public void didUpdateWishlist(Error error){
		// Ends the wishlist flow by stopping loading and showing the success message.
		stopLoading();
		showMsg(getStringFromRes(R.string.success_process));
	}

	@Override
	public void didDeleteWishlist(Error error) {
		
	}

	/**
	 * Cart listener callback for a request this screen does not make, so it does nothing.
	 */
	@Override
	public void didAddItemToCart(Error error) {
		
	}
}
