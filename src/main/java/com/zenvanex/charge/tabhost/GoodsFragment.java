/*
 * Provides a tab page for adding a new goods record. It inflates its layout and wires two tap
 * targets, a label and an image, that open SelectGoodsActivity in manager mode. The save button
 * checks the network first, then checks that each of the five text fields is non-empty in order,
 * then checks that the price parses as a number, and only then asks for confirmation. On confirm
 * it builds a Goods with the price reformatted to two decimals and passes it to
 * GoodsService.addGoods. The callback posts back to the view to clear the form or report failure,
 * and re-enables the button in either case.
 */
package com.zenvanex.charge.tabhost;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvanex.charge.R;
import com.zenvanex.charge.SelectGoodsActivity;
import com.zenvanex.charge.model.Goods;
import com.zenvanex.charge.service.GoodsService;
import com.zenvanex.charge.utils.ActionCallback;
import com.zenvanex.charge.utils.ChargeUtils;

import java.text.DecimalFormat;

public class GoodsFragment extends Fragment {
	private ImageView goodsManagerImage;
	private TextView goodsManagerText;
	private Button saveButton;
	private EditText goodsNameInput;
	private EditText factorInput;
	private EditText standardInput;
	private EditText unitInput;
	private EditText priceInput;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		//加载布局
		View view = inflater.inflate(R.layout.fragment_goods, null);
		//获取到输入控件
		saveButton = (Button) view.findViewById(R.id.buttonSaveGoods);
		goodsNameInput = (EditText) view.findViewById(R.id.editTextInputGoodsName);
		factorInput = (EditText) view.findViewById(R.id.editTextTextInputGoodsFactor);
		standardInput = (EditText) view.findViewById(R.id.editTextTextInputGoodsStandard);
		unitInput = (EditText) view.findViewById(R.id.editTextTextInputGoodsUnit);
		priceInput = (EditText) view.findViewById(R.id.editTextTextInputGoodsPrice);
		
		goodsManagerText = (TextView) view.findViewById(R.id.textViewGoodsManager);
		// The label and the image both start the same activity with isGoodsManager set to true, so
		// either tap target gives the same screen.
		goodsManagerText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(getActivity(),SelectGoodsActivity.class);
				intent.putExtra("isGoodsManager", true);
				startActivity(intent);
			}
		});
		
		goodsManagerImage = (ImageView) view.findViewById(R.id.imageViewGoodsManager);
		goodsManagerImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(getActivity(),SelectGoodsActivity.class);
				intent.putExtra("isGoodsManager", true);
				startActivity(intent);
			}
		});
		
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// The values are read once here and captured as finals, so the confirm handler
				// saves what was typed when save was pressed, even if the fields change while the
				// dialog is open.
				final String goodsName = goodsNameInput.getText().toString();
				final String factor = factorInput.getText().toString();
				final String standard = standardInput.getText().toString();
				final String unit = unitInput.getText().toString();
				final String price = priceInput.getText().toString();
				
				// The network is checked before the fields, so with no connection only the network
				// message shows, even if fields are empty.
				if(!ChargeUtils.isNetworkConnected(getActivity())){
					Toast.makeText(getActivity(), "当前网络不可用", Toast.LENGTH_LONG).show();
					return;
				}
				
				// Each check returns on the first empty field, so at most one message appears per
				// tap, starting from the name.
				if(goodsName == null || "".equals(goodsName)){
					Toast.makeText(getActivity(), "商品名称不能为空", Toast.LENGTH_LONG).show();
					return;
				}
				if(factor == null || "".equals(factor)){
					Toast.makeText(getActivity(), "商品厂家不能为空", Toast.LENGTH_LONG).show();
					return;
				}
				if(standard == null || "".equals(standard)){
					Toast.makeText(getActivity(), "商品规格不能为空", Toast.LENGTH_LONG).show();
					return;
				}
				if(unit == null || "".equals(unit)){
					Toast.makeText(getActivity(), "商品单位不能为空", Toast.LENGTH_LONG).show();
					return;
				}
				if(price == null || "".equals(price)){
					Toast.makeText(getActivity(), "商品零售单价不能为空", Toast.LENGTH_LONG).show();
					return;
				}
				
				// Only the price gets a format check; the confirm handler parses it again with
				// Double.parseDouble and relies on this check having passed.
				if(!ChargeUtils.tryParseDouble(price)){
					Toast.makeText(getActivity(), "商品零售单价格式不正确", Toast.LENGTH_LONG).show();
					return;
				}
				
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setMessage("请确认添加该商品");
				builder.setTitle("提示");
				builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, int which) {
						// The button stays disabled until one of the two callbacks runs, so a
						// second save cannot start while this one is pending.
						saveButton.setEnabled(false);
						Goods goods = new Goods();
						goods.setName(goodsName);
						goods.setFactor(factor);
						goods.setStandard(standard);
						goods.setUnit(unit);
						DecimalFormat df = new DecimalFormat("#0.00");
						// The pattern gives two decimals and no grouping, with the decimal
						// separator taken from the default locale: for example "0.7" becomes
						// "0.70" and "1234.5" becomes "1234.50".
						goods.setPrice(df.format(Double.parseDouble(price)));
						
						GoodsService goodsService = new GoodsService(getActivity());
						goodsService.addGoods(goods, new ActionCallback() {
							@Override
							public void onSuccess() {
								// View.post runs these widget updates on the UI thread, whichever
								// thread calls the callback.
								v.post(new Runnable() {
									@Override
									public void run() {
										goodsNameInput.setText("");
										factorInput.setText("");
										standardInput.setText("");
										unitInput.setText("");
										priceInput.setText("");
										// Focus returns to the name field so the next item can be
										// typed straight away.
										goodsNameInput.requestFocus();
										Toast.makeText(getActivity()
												, "新商品保存成功", Toast.LENGTH_LONG)
										.show();
										saveButton.setEnabled(true);
										dialog.dismiss();
									}
								});
							}
							@Override
							public void onFailure() {
								// On failure the inputs are kept, so the user can retry without
								// retyping.
								v.post(new Runnable() {
									@Override
									public void run() {
										Toast.makeText(getActivity()
												, "新商品保存失败，请重新尝试", Toast.LENGTH_LONG)
										.show();
										saveButton.setEnabled(true);
										dialog.dismiss();
									}
								});
								
							}
						});
					}
				});
				builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.create().show();
			}
		});
		return view;
	}
}
