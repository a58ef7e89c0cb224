/*
 * Shows a form of nutrient values for a product and returns the edited UPCProductInfo as the
 * activity result. Input arrives as intent extras: either a UPCProductInfo, or a map from nutrient
 * id strings to values that is shown read-only. populateNutritionFields inflates one row per known
 * nutrient id and keeps each row's EditText in nutritionFields. saveNutritionalInfo reads those
 * fields back into the product's set of nutritional infos. The two static maps supply the name and
 * unit for each id and also limit which ids are shown.
 */
package dk.gartania.madplan.android;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.common.util.CollectionUtils;

import dk.gartania.madplan.android.pojo.NutritionalInfo;
import dk.gartania.madplan.android.pojo.UPCProductInfo;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Set;

public class UPCNutritionalInfoActivity extends MyActivity {
	
	/**
	 * Insertion-ordered, so a product with no nutrients lists the rows in this order. The
	 * initializer block of the anonymous subclass fills the map once, when the class loads.
	 */
	public static final LinkedHashMap<Long, String> NUTRIENT_NAMES = new LinkedHashMap<Long, String>() {{
		put(203L,"Protein");
		put(204L,"Fat");
		put(205L,"Carbs");
		put(208L,"Energy");
		put(307L,"Sodium");
		put(306L,"Potasium");
		put(318L,"Vitamin A");
		put(401L,"Vitamin C");
		put(324L,"Vitamin D");
		put(573L,"Vitamin E");
		put(601L,"Cholestrol");
		put(605L,"Fatty Acids, trans");
		put(606L,"Fatty Acids, saturated");
	}};
	
	/**
	 * Has the same keys as NUTRIENT_NAMES. Row labels join name and unit, for example
	 * "Energy(kcal)".
	 */
	public static final LinkedHashMap<Long, String> NUTRIENT_UNITS = new LinkedHashMap<Long, String>() {{
		put(203L,"g");
		put(204L,"g");
		put(205L,"g");
		put(208L,"kcal");
		put(307L,"mg");
		put(306L,"mg");
		put(318L,"IU");
		put(401L,"mg");
		put(324L,"IU");
		put(573L,"mg");
		put(601L,"mg");
		put(605L,"g");
		put(606L,"g");
	}};
	
	private UPCProductInfo productInfo;
	private LinkedHashMap<Long,EditText> nutritionFields = new LinkedHashMap<Long, EditText>();
	private HashMap<String,Double> nutritionsMap=null;
	
	private LinearLayout nutritionsLayout;
	private Button saveButton;
	
	/**
	 * Reads only fields that are enabled and non-empty, so rows locked because the product has an
	 * ndbNo keep their values. The first value that fails to parse gets an error on its field, and
	 * the method returns without setting a result or finishing.
	 */
	private void saveNutritionalInfo() {
		
		Set<NutritionalInfo> nutritionalInfos = productInfo.getNutritionalInfos();
		
		for (Long nutrienId : nutritionFields.keySet()) {
			EditText editText = nutritionFields.get(nutrienId);
			if (editText != null && !TextUtils.isEmpty(editText.getText().toString()) && editText.isEnabled()) {
				try {
					Double value = Double.parseDouble(editText.getText().toString());
					NutritionalInfo info = new NutritionalInfo();
					info.setName(NUTRIENT_NAMES.get(nutrienId));
					info.setUnit(NUTRIENT_UNITS.get(nutrienId));
					info.setValue(value);
					info.setNutrient_id(nutrienId);
					// A Set's add does nothing when an equal element is present, so the old entry
					// is removed first to let the new value replace it.
					if (nutritionalInfos.contains(info)) {
						nutritionalInfos.remove(info);
						nutritionalInfos.add(info);
					} else {
						nutritionalInfos.add(info);
					}
				} catch (NumberFormatException e) {
					editText.setError(getResources().getString(R.string.txt_enter_correct_value));
					editText.requestFocus();
					return;
				}
			}
		}
		
		productInfo.setNutritionalInfos(nutritionalInfos);
		
		Intent resultIntent = new Intent();
		// The product goes back under its simple class name, the same key onCreate reads.
		resultIntent.putExtra(UPCProductInfo.class.getSimpleName(), productInfo);
		setResult(RESULT_OK, resultIntent);
		finish();
		
	}
	
	/**
	 * Covers three cases. A product with no nutrients gets an empty, editable row for every known
	 * id. A product with nutrients gets a row for each known id it has, locked when ndbNo is
	 * nonzero. With no product but a map, rows are read-only, are not added to nutritionFields,
	 * and the button reads Back.
	 */
	private void populateNutritionFields() {
		
		if (productInfo != null) {
			LayoutInflater inflater = getLayoutInflater();
			if (CollectionUtils.isEmpty(productInfo.getNutritionalInfos())) {
				for (Long nutritionId : NUTRIENT_NAMES.keySet()) {
					
					View row = inflater.inflate(R.layout.single_nutrition_upc, null);
					
					TextView nutrientName = (TextView)row.findViewById(R.id.tv_nutrition);
					EditText nutrientValue = (EditText)row.findViewById(R.id.et_nutritionValue);
					
					nutrientName.setText(NUTRIENT_NAMES.get(nutritionId)+"("+NUTRIENT_UNITS.get(nutritionId)+")");
					nutritionFields.put(nutritionId, nutrientValue);
					
					nutritionsLayout.addView(row);
					
				}
			} else {
				for (NutritionalInfo nutritionalInfo : productInfo.getNutritionalInfos()) {
					
					if ( NUTRIENT_NAMES.containsKey(nutritionalInfo.getNutrient_id())) {
						
						View row = inflater.inflate(R.layout.single_nutrition_upc, null);
						
						TextView nutrientName = (TextView)row.findViewById(R.id.tv_nutrition);
						EditText nutrientValue = (EditText)row.findViewById(R.id.et_nutritionValue);
						
						if (productInfo.getNdbNo()!=0) {
							nutrientValue.setEnabled(false);
						}
						
						nutrientValue.setText(String.valueOf(nutritionalInfo.getValue()));
						nutrientName.setText(NUTRIENT_NAMES.get(nutritionalInfo.getNutrient_id())+"("+NUTRIENT_UNITS.get(nutritionalInfo.getNutrient_id())+")");
						
						nutritionFields.put(nutritionalInfo.getNutrient_id(), nutrientValue);
						
						nutritionsLayout.addView(row);
						
					}
					
				}
			}
		} else if (nutritionsMap!=null){
			LayoutInflater inflater = getLayoutInflater();
			saveButton.setText("Back");
			for (String s : nutritionsMap.keySet()) {
				// Map keys are decimal strings; a key that is not a number throws
				// NumberFormatException.
				if ( NUTRIENT_NAMES.containsKey(Long.parseLong(s))) {
					
					View row = inflater.inflate(R.layout.single_nutrition_upc, null);
					
					TextView nutrientName = (TextView)row.findViewById(R.id.tv_nutrition);
					EditText nutrientValue = (EditText)row.findViewById(R.id.et_nutritionValue);
					
					nutrientValue.setEnabled(false);
					
					nutrientValue.setText(String.valueOf(nutritionsMap.get(s)));
					nutrientName.setText(NUTRIENT_NAMES.get(Long.parseLong(s))+"("+NUTRIENT_UNITS.get(Long.parseLong(s))+")");
					
					
					nutritionsLayout.addView(row);
					
				}
			}
		}
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_upcnutritional_info);
		
		setupToolbar();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		nutritionsLayout = (LinearLayout)findViewById(R.id.layout_nutritionsEntry);
		
		productInfo = (UPCProductInfo) getIntent().getSerializableExtra(UPCProductInfo.class.getSimpleName());
		// A missing extra leaves the field null; when both are null, populateNutritionFields adds
		// no rows.
		nutritionsMap = (HashMap<String,Double>) getIntent().getSerializableExtra("nutritions_map");
		
		saveButton = (Button)findViewById(R.id.btn_save);
		saveButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Without a product there is nothing to save, so the button only closes the
				// screen.
				if (productInfo != null)
					saveNutritionalInfo();
				else
					finish();
			}
		});
		
		populateNutritionFields();
		
	}

}
