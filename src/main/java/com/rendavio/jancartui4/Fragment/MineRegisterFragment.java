/*
 * Builds the registration form screen. onCreateView inflates the layout, and setupView binds the
 * inputs, sends clicks to onClick, starts the country download and prepares the gender and year
 * choice lists. Tapping the gender or nationality row opens a SelectPopUpDialog; its item callback
 * stores the choice in the public gender or nationality field and shows it in the matching
 * TextView. The register button only notifies the RegisterListener given at construction, and the
 * form fields are public so that side can read them and call clearField. The country list arrives
 * asynchronously from JCDataManager and is kept as a sorted copy in countries.
 */
package com.rendavio.jancartui4.Fragment;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.rendavio.jancartapi.Manager.JCDataManager;
import com.rendavio.jancartapi.Model.JCCountry;
import com.rendavio.jancartapi.Model.JCCurrency;
import com.rendavio.jancartapi.Model.JCPage;
import com.rendavio.jancartapi.Model.JCRegion;
import com.rendavio.jancartui4.Activity.ActionBarRootActivity;
import com.rendavio.jancartui4.Fragment.Dialog.SelectPopUpDialog;
import com.rendavio.jancartui4.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

public class MineRegisterFragment extends RootFragment implements View.OnClickListener, DatePickerDialog.OnDateSetListener{

	public EditText ed_email, ed_pwd, ed_pwd_confirm, ed_lastname, ed_firstname, ed_contact, ed_day, ed_month, ed_year, ed_where_buy_food;
	public CheckBox checkbox_terms, checkbox_msg, checkbox_buy_organic;
	/**
	 * Chosen gender as its list position plus one; 0 means nothing chosen, which is the value
	 * clearField restores.
	 */
	public int gender;
	/**
	 * nationality holds the chosen country's name and is null until one is chosen or after
	 * clearField; birthday is set only by the year pop-up.
	 */
	public String nationality, birthday;
	public ViewGroup lo_birthday, lo_nationality, lo_gender;
	public TextView tv_gender, tv_notionality, tv_birthday;
	Button btn_register;
	/**
	 * Sorted copy of the downloaded countries; stays null until didGetCountries receives a list.
	 */
	ArrayList<JCCountry>countries;
	ArrayList<String> countryArr;
	/**
	 * The pop-up shown most recently; each show method replaces it, and the item callbacks dismiss
	 * whatever it refers to at tap time.
	 */
	SelectPopUpDialog dialog;
	ArrayList<String> genderArr;
	
	/**
	 * Year strings from the current year down to 1901, newest first.
	 */
	ArrayList<String> birthdayArr;
	/**
	 * Set only by the one-argument constructor, otherwise null.
	 */
	RegisterListener listener;
	
	/**
	 * For the system, which recreates the fragment with no arguments: such a copy has no listener,
	 * so its register button does nothing.
	 */
	public MineRegisterFragment(){
	}

	/**
	 * Keeps the listener that the register button notifies.
	 */
	public MineRegisterFragment(RegisterListener listener){
		this.listener = listener;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_register, container, false);
		setupView(view);
		return view;
	}
	

	/**
	 * Every view id looked up here must exist in fragment_register, or the listener calls that
	 * follow fail on a null view.
	 */
	private void setupView(View view){

		// The title changes only when the fragment is attached and the host's title view exists;
		// the cast requires the host to be an ActionBarRootActivity.
		if(isAdded() && ((ActionBarRootActivity)getActivity()).mTitleTextView != null)
			((ActionBarRootActivity)getActivity()).mTitleTextView.setText(getString(R.string.register));
		
		btn_register = (Button)view.findViewById(R.id.btn_register);
		btn_register.setText(R.string.tv_register);
		ed_email = (EditText)view.findViewById(R.id.ed_email);
		ed_pwd = (EditText)view.findViewById(R.id.ed_pwd);
		ed_pwd_confirm = (EditText)view.findViewById(R.id.ed_pwd_confirm);
		ed_lastname = (EditText)view.findViewById(R.id.ed_lastname);
		ed_firstname = (EditText)view.findViewById(R.id.ed_firstname);
		ed_contact = (EditText)view.findViewById(R.id.ed_contact);
		ed_day = (EditText)view.findViewById(R.id.ed_day);
		ed_month = (EditText)view.findViewById(R.id.ed_month);
		ed_year = (EditText)view.findViewById(R.id.ed_year);
		checkbox_terms = (CheckBox)view.findViewById(R.id.checkbox_terms);
		checkbox_msg = (CheckBox)view.findViewById(R.id.checkbox_msg);
		checkbox_buy_organic = (CheckBox)view.findViewById(R.id.checkbox_buy_organic);
		
		lo_gender = (ViewGroup)view.findViewById(R.id.lo_gender);
		lo_birthday = (ViewGroup)view.findViewById(R.id.lo_birthday);
		lo_nationality = (ViewGroup)view.findViewById(R.id.lo_nationality);
		
		tv_gender = (TextView)view.findViewById(R.id.tv_gender);
		tv_notionality = (TextView)view.findViewById(R.id.tv_notionality);
		
		btn_register.setOnClickListener(this);
		lo_birthday.setOnClickListener(this);
		lo_gender.setOnClickListener(this);
		lo_nationality.setOnClickListener(this);
		// The country request starts as soon as the form is built; until it answers, countries is
		// null.
		getCountries();
		// The order of gender_arr defines the stored code: the entry at position p is saved as
		// gender p + 1.
		genderArr = new ArrayList<String>(Arrays.asList(getActivity().getResources().getStringArray(R.array.gender_arr)));
		
		// With a current year of Y the list runs Y, Y-1, and so on down to 1901; 1900 is left out
		// because the loop stops once thisYear equals 1900.
		int thisYear = Calendar.getInstance().get(Calendar.YEAR);
		birthdayArr = new ArrayList<String>();
		while(thisYear > 1900){
			birthdayArr.add(""+thisYear);
			thisYear--;
		}
	}

	/**
	 * Each group of views is reset only when all of its views are bound, so a call before
	 * onCreateView changes nothing; gender and nationality are reset together with the text
	 * fields.
	 */
	public void clearField(){ 	
		if(ed_email != null && ed_pwd != null && ed_pwd_confirm != null && ed_lastname != null && ed_firstname != null && ed_contact != null
				&& tv_gender != null && tv_notionality != null && ed_day != null &&ed_month != null && ed_year != null){
			ed_email.setText("");
			ed_pwd.setText("");
			ed_pwd_confirm.setText("");
			ed_lastname.setText("");
			ed_firstname.setText("");
			ed_contact.setText("");
			ed_day.setText("");
			ed_month.setText("");
			ed_year.setText("");
			tv_gender.setText("");
			tv_notionality.setText("");
			gender = 0;
			nationality = null;
		}
		
		if(checkbox_terms != null && checkbox_msg != null && checkbox_buy_organic != null){
			checkbox_terms.setChecked(false);
			checkbox_msg.setChecked(false);
			checkbox_buy_organic.setChecked(false);
		}
		
		
		
	}
	/**
	 * The callback carries no data, so the implementer reads the form through the fragment's
	 * public fields.
	 */
	public interface RegisterListener{
		public void onRegisterClick();
	}
	
	@Override
	public void onClick(View v) {
		// Clicks are ignored while detached, because the pop-ups need the activity's fragment
		// manager.
		if(getActivity()!=null){
			switch(v.getId()){
			case R.id.lo_birthday:
				// birthday picker is disabled
				break;
			case R.id.lo_gender:
				showGenderPopUp();
				break;
			case R.id.lo_nationality:
				showCountryPopUp();
				break;
			case R.id.btn_register:
				if(listener != null)
					listener.onRegisterClick();
				break;
			}
		}
	}
	
	/**
	 * Shows the year list; the chosen year string goes into birthday and into tv_birthday.
	 */
	private void showBirthdayPopUp(){
		
		dialog = new SelectPopUpDialog(birthdayArr, new SelectPopUpDialog.SelectPopUpDialogItemClickListener() {
				
			@Override
			public void onItemClickListener(AdapterView<?> parent, View view, int position, long id) {
				birthday = birthdayArr.get(position);
				tv_birthday.setText(birthday);
				dialog.dismissAllowingStateLoss();
			}
		});

		if(getActivity()!=null){
			dialog.setStyle(SelectPopUpDialog.STYLE_NO_FRAME, R.style.fullpagedialog);
			dialog.show(getActivity().getSupportFragmentManager(), "SelectPopUpDialog");
		}
		
		
	}
	
	/**
	 * Example: picking the second entry (position 1) stores gender = 2 and shows that entry's
	 * text.
	 */
	private void showGenderPopUp(){
		
		dialog = new SelectPopUpDialog(genderArr, new SelectPopUpDialog.SelectPopUpDialogItemClickListener() {
				
			@Override
			public void onItemClickListener(AdapterView<?> parent, View view, int position, long id) {
				gender = position + 1;
				tv_gender.setText(genderArr.get(position));
				dialog.dismissAllowingStateLoss();
			}
		});

		if(getActivity()!=null){
			dialog.setStyle(SelectPopUpDialog.STYLE_NO_FRAME, R.style.fullpagedialog);
			dialog.show(getActivity().getSupportFragmentManager(), "SelectPopUpDialog");
		}
			
		
	}
	
	/**
	 * The pop-up is built from whatever countries holds right now; while it is null, a tap stores
	 * nothing and leaves the dialog open.
	 */
	private void showCountryPopUp(){
		dialog = SelectPopUpDialog.createSelectPopUpDialogCountry(countries, new SelectPopUpDialog.SelectPopUpDialogItemClickListener() {

			@Override
			public void onItemClickListener(AdapterView<?> parent, View view, int position, long id) {
				if(countries != null)
				{
					// The position indexes the same sorted list the dialog was built from.
					nationality = countries.get(position).name;
					tv_notionality.setText(nationality);
					
					dialog.dismissAllowingStateLoss();
				}
			}
		});
		
		if(getActivity()!=null){
			dialog.setStyle(SelectPopUpDialog.STYLE_NO_FRAME, R.style.fullpagedialog);
			dialog.show(getActivity().getSupportFragmentManager(), "SelectPopUpDialog");
		}

	}
	
	@Override
	public void onDateSet(DatePicker datePicker, int year, int month, int day) {

	}
	
	
	/**
	 * Requests the country list from JCDataManager and turns on the loading indicator; of the
	 * listener's callbacks, only the country answer and the connection failure do anything here.
	 */
	public void getCountries(){
		JCDataManager.getInstance().getCountries(true, new JCDataManager.JCDataManagerListener() {
			
			@Override
			public void didGetRegions(String countryId, ArrayList<JCRegion> regions, Error error) {
				
			}
			
			@Override
			public void didGetPage(JCPage page, Error error) {
				
			}
			
			@Override
			public void didGetCurrencies(ArrayList<JCCurrency> currencies, Error error) {
				
			}
			
			@Override
			public void didGetCurrency(JCCurrency currency, Error error) {
				
			}
			
			@Override
			public void didGetCountries(ArrayList<JCCountry> countries, Error error) {
				// Loading ends on this callback and on a failed connection.
				stopLoading();
				// An error answer comes with no list.
				if (countries == null) {
					if (isAdded())
						((ActionBarRootActivity)getActivity()).showMsg(R.string.error_unknown);
					return;
				}
				// Sorting a copy reorders only this fragment's list, not the one passed to the
				// callback.
				MineRegisterFragment.this.countries = new ArrayList<JCCountry>(countries);
				JCCountry.sortCountry(MineRegisterFragment.this.countries);
			}
			
			@Override
			public void didFailedToConnect(Error error) {
				// Ends loading and reports a network error only while the fragment is still
				// attached.
				stopLoading();
				if (isAdded())
					((ActionBarRootActivity)getActivity()).showMsg(R.string.error_network);
			}
		});
		
		startLoading();
	}
}
