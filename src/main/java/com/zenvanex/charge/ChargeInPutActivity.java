/*
 * Lets the user enter or edit one customer's charge. Goods reach the working list goodsList from a
 * selection screen, from the customer's latest unpaid bill, or as a hand-typed temporary item, and
 * refreshGoods redraws the rows and recomputes the total after every change. Launch extras choose
 * the mode: a new entry, an update of an existing charge (isupdatecharge), or a repayment top-up
 * (istemppaycharge) whose amount is sent with a leading minus. An optional cover photo goes from
 * camera or album through cropping into a JPEG crop file, which is uploaded only after a new
 * charge is saved. Submission validates the total and the note, asks for confirmation, calls
 * ChargeService, and on success opens the payment list and finishes.
 */
package com.zenvanex.charge;

import app.image.picker.utils.CommonUtils;
import app.image.picker.utils.FileUtils;
import app.image.picker.utils.ToastUtils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.sample.PutObjectSamples;
import com.soulrelay.uploadpic.view.PhotoPopupWindow;
import com.soulrelay.uploadpic.view.RoundedImageView;
import com.tbruyelle.rxpermissions.RxPermissions;
import com.zenvanex.charge.model.ChargeOrder;
import com.zenvanex.charge.model.ListItem;
import com.zenvanex.charge.service.ChargeService;
import com.zenvanex.charge.utils.ActionCallback;
import com.zenvanex.charge.utils.AppConfig;
import com.zenvanex.charge.utils.ChargeUtils;
import com.zenvanex.charge.utils.OssConfig;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import rx.functions.Action1;

public class ChargeInPutActivity extends ActionBarActivity {
    private final String logTag = "ChargeInPutActivity";
    /**
     * Goods id of the quantity field that was typed into last. refreshGoods uses it to give the
     * rebuilt field for that goods focus again, so typing can go on after each redraw.
     */
    private String lastGoodsId = "0";
    /**
     * Chosen charge date. The month is zero-based, as in Calendar and DatePicker, so 0 means
     * January.
     */
    private int year, month, day;
    private Button submitButton, goodsSubmitButton;
    private ImageView addGoodsIcon, addLastGoodsIcon, cameraIcon,
            reChargeIcon;
    private Uri imageUri;
    private Uri cameraUri;  // 拍照图片的URI
    private TextView dateView;
    private EditText totalEdit, descEdit, tempNameEdit, tempPriceEdit,
            tempStandardEdit, tempUnitEdit;
    private LinearLayout tempLayout;
    /**
     * Set once a cropped photo has been written to the crop file. It sets the order's cover flag
     * ("1" or "0") and decides whether the upload thread starts after a save.
     */
    private boolean hasCover = false;
    private ImageView phoneIcon, searchIcon,
            addDescIcon;
    private RoundedImageView coverImage;
    /**
     * chargeId, money and desc are filled only in update mode, from the extras. date holds a
     * "yyyy-MM-dd" string in both modes.
     */
    private String chargeId, date, money, desc, address;

    private ChargeService chargeService;
    /**
     * Working list of line items, where level holds the quantity. Rows whose quantity drops to
     * zero stay in the list; they are filtered out only when a new charge is saved.
     */
    private List<ListItem> goodsList;
    private String personId, personName, phone = "";
    private LinearLayout goodsContainer;  // 添加商品的布局
    /**
     * Two-decimal format "#0.00", used for item prices and the total. For example, 3.5 becomes
     * "3.50".
     */
    private DecimalFormat priceFormat;
    private SharedPreferences prefs;
    private PhotoPopupWindow photoPopup;  // 拍照弹出的照片浮动窗口

    /**
     * Both are compared as strings against "true". The values come from launch extras, and the
     * re-charge icon relaunches this screen with istemppaycharge set to "true".
     */
    private String isUpdate = "false", isTempPay = "false";  // 是否为更新账目, 是否为还款充值


    private void addGoods(ListItem item)
    {
        // Merges by goods id. A matching entry's quantity rises by exactly one, whatever quantity
        // the incoming item carries; otherwise the item is appended. For example, picking the same
        // goods twice gives one row with quantity 2. Every call ends in a full redraw.
        if (goodsList.size() != 0) {
            boolean hasGoods = false;
            for (ListItem listItem : goodsList) {
                if (listItem.getGoodsId().equals(item.getGoodsId()))
                {
                    listItem.setLevel(listItem.getLevel() + 1);
                    hasGoods = true;
                }
            }
            if (!hasGoods)
            {
                goodsList.add(item);
            }
        } else {
            goodsList.add(item);
        }
        refreshGoods();
    }

    /**
     * The returned watcher overwrites a row's quantity with the number typed and then redraws. The
     * goods id is read from the field's tag when the text changes, so the tag may be set after the
     * watcher is attached. Empty text is ignored, so clearing the field keeps the old quantity
     * until a number is typed.
     */
    private TextWatcher createQuantityWatcher(final EditText editText) {
        return new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

                String currentGoodsId = (String) editText.getTag();
                // refreshGoods throws this very field away. Remembering the id lets the redraw put
                // focus and the cursor back into the new field for the same goods.
                lastGoodsId = currentGoodsId;
                for (ListItem item : goodsList) {
                    if (item.getGoodsId().equals(currentGoodsId)) {
                        if (editText.getText() != null && !TextUtils.isEmpty(editText.getText().toString())) {
                            item.setLevel(Integer.parseInt(editText.getText().toString()));
                            refreshGoods();
                        }
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
    }

    // 显示拍照弹出的浮动窗口
    private void showPhotoPopup() {
        // Hides the soft keyboard and clears focus from the total and note fields before the popup
        // appears at the bottom of the screen.
        OssConfig.hideSoftInput(ChargeInPutActivity.this, coverImage);
        totalEdit.clearFocus();
        descEdit.clearFocus();
        // A new popup is built on each call. photoClickListener dismisses whichever instance this
        // field holds at the time.
        photoPopup = new PhotoPopupWindow(this, photoClickListener);
        photoPopup.showAtLocation(findViewById(R.id.imageChargeCover), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL,
                0, 0);
    }

    /**
     * 刷新商品列表供编辑，并刷新总金额
     */
    private void refreshGoods()
    {
        // Rebuilds every row from scratch: old views and their listeners are dropped and new views
        // are inflated for each item. The total is then recomputed from the list, not from what
        // the rows show.
        if (goodsContainer.getChildCount() > 0) {
            goodsContainer.removeAllViews();
        }
        for (ListItem item : goodsList) {
            View view = LayoutInflater.from(this).inflate(R.layout.charge_goods_item_view, null);
            TextView id = (TextView) view.findViewById(R.id.goodsid);
            TextView name = (TextView) view.findViewById(R.id.textViewGoodsName);
            TextView factor = (TextView) view.findViewById(R.id.textViewGoodsFactor);
            TextView stand = (TextView) view.findViewById(R.id.textViewGoodsStandard);
            TextView price = (TextView) view.findViewById(R.id.textViewGoodsPrice);
            TextView unit = (TextView) view.findViewById(R.id.textViewGoodsUnit);
            TextView amount = (TextView) view.findViewById(R.id.textViewGoodsAmount);
            Button deleteBtn = (Button) view.findViewById(R.id.buttonDeleteGoods);
            final EditText editGoodsCount = (EditText) view.findViewById(R.id.editGoodsCount);
            final Button addBtn = (Button) view.findViewById(R.id.buttonAddGoods);

            id.setText(item.getGoodsId());
            name.setText(item.getName());
            factor.setText(item.getFactor());
            stand.setText(item.getStandard());
            price.setText(item.getPrice());
            unit.setText(item.getUnit());
            amount.setText(String.valueOf(item.getLevel()));
            // The field is filled before its watcher is attached, so this setText does not fire
            // createQuantityWatcher and cannot loop back into refreshGoods.
            editGoodsCount.setText(String.valueOf(item.getLevel()));
            deleteBtn.setTag(item.getGoodsId());
            deleteBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String gid = (String) v.getTag();
                    for (ListItem item : goodsList) {
                        if (item.getGoodsId().equals(gid)) {
                            // The minus button lowers the quantity by one but never removes the
                            // row. At zero it only shows a toast, so a quantity cannot go below
                            // zero.
                            if (item.getLevel() > 0) {
                                item.setLevel(item.getLevel() - 1);
                            } else {
                                Toast.makeText(ChargeInPutActivity.this, "该商品数量已经为零 ", Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    refreshGoods();
                }
            });
            addBtn.setTag(item.getGoodsId());
            addBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String gid = (String) v.getTag();
                    for (ListItem item : goodsList) {
                        if (item.getGoodsId().equals(gid)) {
                            // The plus button raises the matching item's quantity by one, then
                            // redraws.
                            item.setLevel(item.getLevel()+1);
                        }
                    }
                    refreshGoods();
                }
            });
            editGoodsCount.addTextChangedListener(createQuantityWatcher(editGoodsCount));
            editGoodsCount.setTag(item.getGoodsId());

            // Only the row of the last-edited goods takes focus, with the cursor placed after its
            // text; every other row's field gives up focus.
            if (lastGoodsId.equals(item.getGoodsId())) {
                editGoodsCount.requestFocus();
                editGoodsCount.setSelection(editGoodsCount.getText().length());
            } else {
                editGoodsCount.clearFocus();
            }


            goodsContainer.addView(view);
        }
        // The total is the sum of quantity times price, with each price parsed from its stored
        // string. For example, 2 × "3.50" plus 1 × "1.25" gives 8.25, shown as "8.25". This
        // replaces whatever amount was typed into the total field.
        Double total = 0.0;
        for (ListItem item : goodsList) {
            total += item.getLevel() * Double.valueOf(item.getPrice());
        }
        totalEdit.setText(priceFormat.format(total));
        totalEdit.clearFocus();
    }

    // 权限被拒绝时提示用户前往设置中打开权限
    private void showPermissionDenied() {
        // Shown when the runtime permission request is refused. Its OK button has no action beyond
        // closing the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(ChargeInPutActivity.this);
        builder.setTitle("温馨提示！");
        builder.setMessage("请前往设置->应用管理->权限管理->赊账记账->权限中打开相机权限，没有权限无法正常使用相机拍照功能！");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    public void dialPhone() {
        // ACTION_DIAL only opens the dialer with the number filled in; the user still places the
        // call. An empty phone number is screened out earlier by the phone icon's listener.
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + phone));
        startActivity(intent);
    }

    /**
     * 转换 File 为 Uri
     */
    public Uri getImageUri(File imageFile) {
        // Looks up the file's absolute path in the media store's DATA column. A match gives a
        // content URI ending in the row id, for example ".../images/media/42" for id 42. With no
        // match, an existing file is inserted as a new row and the URI of that insert is returned;
        // a missing file gives null. The cursor is closed on every path.
        String filePath = imageFile.getAbsolutePath();
        Cursor cursor = getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID},
                MediaStore.Images.Media.DATA + "=? ",
                new String[]{filePath}, null);
        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            cursor.close();
            Uri baseUri = Uri.parse("content://media/external/images/media");
            return Uri.withAppendedPath(baseUri, "" + id);
        } else {
            if (cursor != null) {
                cursor.close();
            }
            if (imageFile.exists()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATA, filePath);
                return getContentResolver().insert(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            } else {
                return null;
            }
        }
    }

    public void btnAddGoods(View view) {
        // Uses request code 1. The selection screen's answer is handled in onActivityResult by
        // result code 200, not by this request code.
        Intent intent = new Intent(ChargeInPutActivity.this, SelectGoodsActivity.class);
        startActivityForResult(intent, 1);
    }

    public void btnAddLastChargeGoods(View view) {
        // Copies every item of the customer's latest unpaid bill into the working list through
        // addGoods. Goods already present therefore gain one unit each instead of taking the
        // bill's quantity. The note text is captured once, before the loop.
        String desc = descEdit.getText().toString();
        String lastDesc = "";

        chargeService = new ChargeService(this);

        List<ListItem> items = chargeService.getLatestUnpaidBill(personId).getItems();
        if (items != null && items.size() > 0) {
            Iterator<ListItem> iterator = items.iterator();
            while (iterator.hasNext()) {
                addGoods(iterator.next());
                lastDesc = chargeService.getLatestUnpaidBill(personId).getTitle();

                // An empty note takes the bill title, and a different note gets the title appended
                // after a semicolon; for example, "A" and title "B" give "A;B". An equal note
                // stays as it is. desc is not updated inside the loop, so every pass sets the same
                // text and the title is added only once.
                if (desc.equals("")) {
                    descEdit.setText(chargeService.getLatestUnpaidBill(personId).getTitle());
                } else if (!desc.equals(lastDesc)) {
                    descEdit.setText(desc + ";" + lastDesc);
                }
            }
        } else {
            Toast.makeText(ChargeInPutActivity.this, "该客户没记录过账目，或最新账目没有详单", Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result codes are checked before the request-code switch and apart from it. Code 211 adds
        // the "descs" extra to the note by the same semicolon rule. Code 200 turns the selected
        // goods' extras into a new item with quantity 1.
        if (resultCode == 211) {
            if (data != null) {
                String desc = descEdit.getText().toString();

                if (desc.equals("")) {
                    descEdit.setText(data.getStringExtra("descs"));
                } else {
                    descEdit.setText(desc + ";" + data.getStringExtra("descs"));
                }
            }
        }
        if (resultCode == 200) {
            if (data != null) {
                ListItem item = new ListItem();
                item.setGoodsId(data.getStringExtra("goodsid"));
                item.setName(data.getStringExtra("name"));
                item.setFactor(data.getStringExtra("factor"));
                item.setStandard(data.getStringExtra("standard"));
                item.setUnit(data.getStringExtra("unit"));
                // The price is reformatted to two decimals, so "5" is stored as "5.00", the same
                // as temporary items.
                item.setPrice(priceFormat.format(Double.parseDouble(data.getStringExtra("price"))));
                item.setLevel(1);
                addGoods(item);
            }
        }
        // Request codes in this switch: 2000 is the album pick, 2001 is the camera, and 2002 is
        // the crop result. The first two pass an image URI to CommonUtils.cropImage.
        switch (requestCode) {
            case 2000:  // 选择相册的返回
                if (resultCode == Activity.RESULT_OK) {
                    // 通过Intent获取相册操作返回的结果
                    if (data.getData() == null) {
                        ToastUtils.showToast(this, getString(R.string.pic_not_valid));
                        return;
                    }
                    CommonUtils.cropImage(this, data.getData());
                }
                break;
            case 2001:  // 拍照之后的返回
                if (resultCode == Activity.RESULT_OK) {
                    // The camera wrote to the file chosen in photoClickListener. The same file is
                    // opened again here and wrapped the same way: a FileProvider content URI from
                    // Android N on, a file URI before that.
                    File cameraFile = FileUtils.getCameraFile();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {  //如果在Android7.0以上,使用FileProvider获取Uri
                        Uri uri = FileProvider.getUriForFile(this, "com.zenvanex.charge.fileprovider", cameraFile);
                        CommonUtils.cropImage(this, uri);
                    } else {
                        Uri uri = Uri.fromFile(cameraFile);
                        CommonUtils.cropImage(this, uri);
                    }
                }
                break;
            case 2002:  // 裁剪之后的返回
                Bitmap bitmap;
                // The crop result must carry a Bitmap in the "data" extra. It is written as a JPEG
                // at quality 90 into the crop file, which a later save uploads, and is shown as
                // the cover.
                if (data != null && data.getExtras() != null) {
                    bitmap = data.getExtras().getParcelable("data");
                    File cropFile = FileUtils.getCropFile();
                    FileOutputStream outputStream = null;
                    try {
                        outputStream = new FileOutputStream(cropFile);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    hasCover = true;
                    coverImage.setImageBitmap(bitmap);
                    coverImage.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_charge_in_put);

        // Created first because refreshGoods and the temporary-goods handler both format prices
        // with it.
        priceFormat = new DecimalFormat("#0.00");

        // Any exception during setup is only logged, and every step after the one that failed,
        // listener wiring included, is skipped. The action bar setup after the catch still runs.
        try {
            Intent intent = getIntent();
            // The launching intent must carry isupdatecharge and istemppaycharge as strings,
            // because both are later compared with equals.
            isUpdate = intent.getExtras().getString("isupdatecharge");
            isTempPay = intent.getExtras().getString("istemppaycharge");
            goodsList = new ArrayList<>();
            personId = intent.getExtras().getString("personid");
            personName = intent.getExtras().getString("name");
            phone = intent.getExtras().getString("phone");
            address = intent.getExtras().getString("address");

            submitButton = (Button) this.findViewById(R.id.buttonAddChargeSubmit);
            goodsSubmitButton = (Button) this.findViewById(R.id.buttonAddGoodsSubmit);
            addGoodsIcon = (ImageView) findViewById(R.id.btnAddGoods);
            addLastGoodsIcon = (ImageView) findViewById(R.id.btnAddLastChargeGoods);
            totalEdit = (EditText) findViewById(R.id.editTextChargeCount);
            descEdit = (EditText) findViewById(R.id.editTextChargeDescription);
            dateView = (TextView) findViewById(R.id.textViewChargeDate);
            addDescIcon = (ImageView) findViewById(R.id.imageViewAddDesc);
            tempNameEdit = (EditText) findViewById(R.id.editTextTempName);
            tempPriceEdit = (EditText) findViewById(R.id.editTextTempPrice);
            tempStandardEdit = (EditText) findViewById(R.id.editTextTempStandard);
            tempUnitEdit = (EditText) findViewById(R.id.editTextTempUnit);
            tempLayout = (LinearLayout) findViewById(R.id.linearLayoutTemp);
            cameraIcon = (ImageView) findViewById(R.id.imageViewCamera);
            coverImage = (RoundedImageView) findViewById(R.id.imageChargeCover);
            TextView nameTextView = (TextView) this.findViewById(R.id.textViewName);
            phoneIcon = (ImageView) this.findViewById(R.id.imageViewPhone);
            searchIcon = (ImageView) findViewById(R.id.imageViewSearch);
            reChargeIcon = (ImageView) findViewById(R.id.imageViewReCharge);

            TextView addressTextView = (TextView) this.findViewById(R.id.textViewAddress);
            goodsContainer = (LinearLayout) findViewById(R.id.linearLayoutGoodses);

            prefs = getSharedPreferences("charge", MODE_PRIVATE);

            // The "addLastChargeGoods" preference decides whether the last-bill button is made
            // visible. When the flag is off, the add-goods icon gets a 30-pixel right margin
            // instead.
            boolean isAddLastChargeBtnShow = prefs.getBoolean("addLastChargeGoods", false);

            if (isAddLastChargeBtnShow) {
                addLastGoodsIcon.setVisibility(View.VISIBLE);
            } else {
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(0, 0, 30, 0);
                addGoodsIcon.setLayoutParams(layoutParams);
            }

            nameTextView.setText(this.personName);
            addressTextView.setText(address);

            // Update mode loads the stored items and redraws them, then sets the stored amount.
            // This order is required because the redraw overwrites the total with the recomputed
            // sum. The date comes from the extras and gets no picker, and the camera icon is
            // hidden.
            if (isUpdate.equals("true")) {
                chargeId = intent.getExtras().getString("chargeid");
                money = intent.getExtras().getString("money");
                desc = intent.getExtras().getString("desc");
                date = intent.getExtras().getString("date");
                ChargeService service = new ChargeService(this);
                goodsList = service.getChargeDetails(chargeId);
                refreshGoods();
                totalEdit.setText(money);
                descEdit.setText(desc);
                dateView.setText(date);
                cameraIcon.setVisibility(View.GONE);
            }
            // Top-up mode hides every way of adding goods, notes or photos and presets the note.
            // The amount is typed directly and is negated when saved.
            if (isTempPay.equals("true")) {
                addGoodsIcon.setVisibility(View.GONE);
                addDescIcon.setVisibility(View.GONE);
                addLastGoodsIcon.setVisibility(View.GONE);
                tempLayout.setVisibility(View.GONE);
                descEdit.setText("还款充值");
                cameraIcon.setVisibility(View.GONE);
                reChargeIcon.setVisibility(View.GONE);
            }

            phoneIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (TextUtils.isEmpty(phone)) {
                        Toast.makeText(ChargeInPutActivity.this, "该用户没有录入手机号，暂不能拨打", Toast.LENGTH_LONG).show();
                    } else {
                        dialPhone();
                    }
                }
            });

            searchIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the payment list for the same customer with isSearchBtn set to "true".
                    // After a successful save, the same screen is opened with "false".
                    Intent intent = new Intent(ChargeInPutActivity.this, ChargePayActivity.class);
                    intent.putExtra("personid", personId);
                    intent.putExtra("name", ChargeInPutActivity.this.personName);
                    intent.putExtra("phone", phone);
                    intent.putExtra("address", address);
                    intent.putExtra("isSearchBtn", "true");
                    startActivity(intent);
                }
            });

            reChargeIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Relaunches this screen for the same customer as a top-up, never as an
                    // update.
                    Intent intent = new Intent(ChargeInPutActivity.this, ChargeInPutActivity.class);
                    intent.putExtra("isupdatecharge", "false");
                    intent.putExtra("istemppaycharge", "true");
                    intent.putExtra("personid", personId);
                    intent.putExtra("name", ChargeInPutActivity.this.personName);
                    intent.putExtra("phone", phone);
                    intent.putExtra("address", address);
                    startActivity(intent);
                }
            });


            addDescIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(ChargeInPutActivity.this, OtherDescActivity.class);
                    // Uses request code 2. The note screen's answer is matched by result code 211
                    // in onActivityResult.
                    startActivityForResult(intent, 2);
                }
            });

            cameraIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 动态申请权限
                    if (ContextCompat.checkSelfPermission(ChargeInPutActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                            || ContextCompat.checkSelfPermission(ChargeInPutActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                            || ContextCompat.checkSelfPermission(ChargeInPutActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        // The explanation dialog appears only when at least one of the three
                        // permissions is missing. Confirming requests all three together, and the
                        // emitted flag chooses between the photo popup and the denial hint.
                        AlertDialog.Builder builder = new AlertDialog.Builder(ChargeInPutActivity.this);
                        builder.setTitle("温馨提示");
                        builder.setMessage("拍照记账需要您授予拍摄照片和访问设备照片的权限");
                        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                RxPermissions.getInstance(ChargeInPutActivity.this)
                                        .request(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                        .subscribe(new Action1<Boolean>() {
                                            @Override
                                            public void call(Boolean granted) {
                                                if (granted) {
                                                    showPhotoPopup();
                                                } else {
                                                    showPermissionDenied();
                                                    ToastUtils.showToast(ChargeInPutActivity.this, "授权失败");
                                                }
                                            }
                                        });
                            }
                        });
                        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        });
                        builder.create().show();
                    } else {
                        showPhotoPopup();
                    }
                }
            });

            goodsSubmitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tempNameEdit = (EditText) ChargeInPutActivity.this.findViewById(R.id.editTextTempName);
                    tempPriceEdit = (EditText) ChargeInPutActivity.this.findViewById(R.id.editTextTempPrice);
                    tempStandardEdit = (EditText) ChargeInPutActivity.this.findViewById(R.id.editTextTempStandard);
                    tempUnitEdit = (EditText) ChargeInPutActivity.this.findViewById(R.id.editTextTempUnit);

                    // Checks run in order and the first failure sets the toast text. Name, price,
                    // standard and unit must not be empty or spaces only, with length limits of
                    // 12, 4, 8 and 2 characters. The price must also be above zero, which is
                    // tested before its length, so "12.5" passes and "12.50" fails on length. The
                    // success branch returns early, so the toast shows only on failure.
                    String message = "";

                    // 判断用户输入的合法性
                    if (TextUtils.isEmpty(tempNameEdit.getText().toString()) || TextUtils.isEmpty(tempNameEdit.getText().toString().replace(" ", ""))) {
                        message = "商品名称不能为空";
                    } else if(tempNameEdit.getText().toString().length() > 12) {
                        message = "商品名称不能太长";
                    } else if(TextUtils.isEmpty(tempPriceEdit.getText().toString()) || TextUtils.isEmpty(tempPriceEdit.getText().toString().replace(" ", ""))) {
                        message = "商品价格不能为空";
                    } else if(Double.parseDouble(tempPriceEdit.getText().toString()) <= 0) {
                        message = "商品价格要大于零";
                    }else if(tempPriceEdit.getText().toString().length() > 4) {
                        message = "商品价格不能太长";
                    } else if(TextUtils.isEmpty(tempStandardEdit.getText().toString()) || TextUtils.isEmpty(tempStandardEdit.getText().toString().replace(" ", ""))) {
                        message = "商品规格不能为空";
                    } else if(tempStandardEdit.getText().toString().length() > 8) {
                        message = "商品规格不能太长";
                    } else if(TextUtils.isEmpty(tempUnitEdit.getText().toString()) || TextUtils.isEmpty(tempUnitEdit.getText().toString().replace(" ", ""))) {
                        message = "商品单位不能为空";
                    } else if(tempUnitEdit.getText().toString().length() > 2) {
                        message = "商品单位不能太长";
                    }
                    else {
                        // 如果用户输入合法
                        ListItem item = new ListItem();
                        item.setGoodsId(ChargeUtils.generateId());  // 给临时商品生成一个id
                        item.setName(tempNameEdit.getText().toString());
                        item.setFactor("无");  // 临时商品无厂家
                        item.setStandard(tempStandardEdit.getText().toString());
                        item.setUnit(tempUnitEdit.getText().toString());
                        item.setPrice(priceFormat.format(Double.parseDouble(tempPriceEdit.getText().toString())));
                        item.setLevel(1);
                        addGoods(item);
                        // 清空临时商品文本框内容
                        tempNameEdit.setText("");
                        tempPriceEdit.setText("");
                        tempStandardEdit.setText("");
                        tempUnitEdit.setText("");
                        return;
                    }
                    ToastUtils.showToast(ChargeInPutActivity.this, message);
                }
            });

            submitButton.setOnClickListener(new View.OnClickListener() {


                // 提交前，提示用户确认录入账目
                private void confirmSubmit() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ChargeInPutActivity.this);
                    builder.setMessage("请确认录入账目！");
                    builder.setTitle("提示");
                    builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // Only the dialog's confirm button reaches the service. Every path
                            // that does not leave the screen re-enables the submit button that
                            // onClick disabled.
                            ChargeService service = new ChargeService(ChargeInPutActivity.this);
                            if (!isUpdate.equals("true")) {
                                String money = totalEdit.getText().toString();
                                // 结账金额不能为零， 否则不记账
                                if (Double.parseDouble(money) == 0) {
                                    Toast.makeText(ChargeInPutActivity.this, "账目金额为零，不能记录账目，请查证后再记录账目 ", Toast.LENGTH_LONG).show();
                                    submitButton.setEnabled(true);
                                    return;
                                }
                                // A top-up amount is sent with a leading minus, so "12.00" becomes
                                // "-12.00".
                                if (isTempPay.equals("true")) {
                                    money = "-" + money;
                                }
                                final String orderId = ChargeUtils.generateId(); // 生成订单号
                                String descString = descEdit.getText().toString();
                                // A top-up note is wrapped in the prefix and brackets, so "abc"
                                // becomes "还款充值(abc)". If the note starts with the prefix, every
                                // occurrence of the prefix is removed first, so "还款充值abc" also
                                // becomes "还款充值(abc)". A note equal to the prefix alone is kept as
                                // it is.
                                if(isTempPay.equals("true") && !descString.equals("还款充值")) {
                                    if (descString.startsWith("还款充值")) {
                                        descString = descString.replace("还款充值", "");
                                    }
                                    descString = "还款充值(" + descString + ")";
                                }

                                // date comes from the picker or from the initial date logic in
                                // onCreate. New orders start unpaid, and the cover flag is "1"
                                // only when a crop has been saved.
                                final ChargeOrder order = new ChargeOrder(orderId, personId,
                                        money, descString, date);
                                order.setIsPay("false");
                                order.setCover(hasCover ? "1" : "0");

                                // Zero-quantity rows are dropped here, so only items actually
                                // charged reach the service.
                                List<ListItem> list = new ArrayList<>();

                                for (ListItem item : goodsList) {
                                    if (item.getLevel() != 0) {
                                        list.add(item);
                                    }
                                }

                                service.addChargeWithDetails(order, list, new ActionCallback() {
                                    @Override
                                    public void onSuccess() {
                                        // 有图片则上传图片
                                        if (hasCover) {
                                            // Runs only after the entry is saved. The object key
                                            // is the order id plus ".jpg", which ties the image to
                                            // the order. Nothing is uploaded when the backend
                                            // gives no object-store credentials.
                                            new Thread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    OSSClient client = OssConfig.createClient(ChargeInPutActivity.this);
                                                    if (client != null) {
                                                        PutObjectSamples coverUpload = new PutObjectSamples(
                                                                client,
                                                                OssConfig.bucketName,
                                                                orderId + ".jpg",
                                                                FileUtils.getCropFile().toString()
                                                        );
                                                        coverUpload.asyncPutObjectFromLocalFile();
                                                    }
                                                }
                                            }).start();
                                        }
                                        // Opens the customer's payment list, sets the shared sync
                                        // flag, and finishes this screen so it leaves the back
                                        // stack. Navigation does not wait for the upload thread.
                                        Intent intent = new Intent(ChargeInPutActivity.this, ChargePayActivity.class);
                                        intent.putExtra("personid", personId);
                                        intent.putExtra("name", ChargeInPutActivity.this.personName);
                                        intent.putExtra("phone", phone);
                                        intent.putExtra("address", address);
                                        intent.putExtra("isSearchBtn", "false");
                                        startActivity(intent);
                                        AppConfig.enableSync = true;  // 使能同步模块
                                        finish();
                                    }

                                    @Override
                                    public void onFailure() {
                                        submitButton.setEnabled(true);
                                    }
                                });
                            } else {
                                // An update sends an order built from the charge id, with empty
                                // customer id and date, plus the current total and note. It passes
                                // the full goods list, including zero-quantity rows.
                                service.updateCharge(new ChargeOrder(chargeId, "", totalEdit.getText().toString(), descEdit.getText().toString(), ""), goodsList, new ActionCallback() {
                                    @Override
                                    public void onSuccess() {
                                        Intent intent = new Intent(ChargeInPutActivity.this, ChargePayActivity.class);
                                        intent.putExtra("personid", personId);
                                        intent.putExtra("name", ChargeInPutActivity.this.personName);
                                        intent.putExtra("phone", phone);
                                        intent.putExtra("address", address);
                                        intent.putExtra("isSearchBtn", "false");
                                        startActivity(intent);
                                        AppConfig.enableSync = true;  // 使能同步模块
                                        finish();
                                    }

                                    @Override
                                    public void onFailure() {
                                        submitButton.setEnabled(true);
                                    }
                                });
                            }
                        }
                    });

                    builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            submitButton.setEnabled(true);
                            dialog.dismiss();
                        }
                    });

                    builder.create().show();
                }

                @Override
                public void onClick(View v) {
                    // Checks run before confirmation: network first, then the total must be
                    // non-empty, a decimal according to ChargeUtils.isDecimal and at most 500000,
                    // and the note at most 40 characters. Each failure shows a toast and leaves
                    // the button enabled.
                    if (!ChargeUtils.isNetworkConnected(ChargeInPutActivity.this)) {
                        Toast.makeText(ChargeInPutActivity.this, "当前网络不可用", Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (totalEdit.getText().toString() == null
                            || "".equals(totalEdit.getText().toString())) {
                        Toast.makeText(ChargeInPutActivity.this, "账目金额不能为空", Toast.LENGTH_LONG).show();
                        return;
                    } else if (!ChargeUtils.isDecimal(totalEdit.getText().toString())) {
                        Toast.makeText(ChargeInPutActivity.this, "账目金额格式不正确", Toast.LENGTH_LONG).show();
                        return;
                    } else if (Double.valueOf(totalEdit.getText().toString()) > 500000) {
                        Toast.makeText(ChargeInPutActivity.this, "账目金额也太大了吧，金额不能大于50万", Toast.LENGTH_LONG).show();
                        return;
                    } else if (descEdit.getText().toString().length() > 40) {
                        Toast.makeText(ChargeInPutActivity.this, "账目备注太长了，麻烦精简一点", Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Disabling the button blocks a second tap while the dialog is open.
                    // confirmSubmit re-enables it on cancel, on a zero amount and on service
                    // failure.
                    submitButton.setEnabled(false);
                    confirmSubmit();
                }
            });

            // 初始化记账日期，可以手动修改
            if (!isUpdate.equals("true")) {
                // For a new entry, a date picked earlier the same day is reused. The stored parts
                // apply only while the "lastuseupdatechargedatetime" stamp equals today's
                // "yyyy-MM-dd" string; otherwise today's date is used. With no stamp stored, the
                // default is today, so the stored parts are read and each falls back to today's
                // value.
                final Calendar c = Calendar.getInstance(Locale.CHINA);
                c.setTime(new Date());

                SharedPreferences sp = getSharedPreferences("charge", MODE_PRIVATE);

                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                String today = sdf.format(new Date());
                String lastUsedDate = sp.getString("lastuseupdatechargedatetime", today);

                if (lastUsedDate.equals(today)) {
                    year = sp.getInt("chargeyear", c.get(Calendar.YEAR));
                    month = sp.getInt("chargemonth", c.get(Calendar.MONTH));
                    day = sp.getInt("chargeday", c.get(Calendar.DAY_OF_MONTH));
                } else {
                    year = c.get(Calendar.YEAR);
                    month = c.get(Calendar.MONTH);
                    day = c.get(Calendar.DATE);
                }

                // This Date constructor counts years from 1900 and months from zero, matching the
                // fields, so the formatted string is the chosen day.
                date = sdf.format(new Date(year - 1900, month, day));
                dateView.setText(date);

                dateView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The picker opens on the current fields, and dateSetListener writes the
                        // choice back into them.
                        new DatePickerDialog(ChargeInPutActivity.this, dateSetListener, year, month, day).show();
                    }

                });
            }

        } catch (Exception e) {
            Log.i(logTag, e.getMessage());
        }

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setHomeButtonEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // action_settings shares the app. The home button closes the screen and still falls
        // through to the superclass.
        if (id == R.id.action_settings) {
            ChargeUtils.shareApp(this);
            return true;
        }

        if (id == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    private DatePickerDialog.OnDateSetListener dateSetListener =
            new DatePickerDialog.OnDateSetListener() {

                public void onDateSet(DatePicker view, int year, int monthOfYear,
                                      int dayOfMonth) {
                    ChargeInPutActivity.this.year = year;
                    month = monthOfYear;
                    day = dayOfMonth;
                    // Builds "yyyy-MM-dd" by hand, adding one to the zero-based month. Month index
                    // 8 becomes "-09", index 9 becomes "-10", and day 5 becomes "-05". The chosen
                    // parts and today's stamp are then stored, so the choice survives reopening
                    // the screen until the day changes.
                    date = "" + ChargeInPutActivity.this.year;
                    if (month < 9) {
                        date += "-0" + (month + 1);
                    } else {
                        date += "-" + (month + 1);
                    }
                    if (day < 10) {
                        date = date + "-0" + day;
                    } else {
                        date = date + "-" + day;
                    }
                    dateView.setText("" + date);
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    String today = sdf.format(new Date());
                    SharedPreferences.Editor editor = getSharedPreferences("charge", MODE_PRIVATE).edit();
                    editor.putInt("chargeyear", ChargeInPutActivity.this.year);
                    editor.putInt("chargemonth", month);
                    editor.putInt("chargeday", day);
                    editor.putString("lastuseupdatechargedatetime", today);
                    editor.commit();
                }
            };

    private View.OnClickListener photoClickListener = new View.OnClickListener() {

        public void onClick(View v) {
            // 隐藏窗口
            photoPopup.dismiss();
            // The popup is dismissed before the fast-click check, so it closes even when the tap
            // is ignored.
            if (CommonUtils.isFastClick()) {
                // 快速点击时忽略
                return;
            }
            switch (v.getId()) {
                case R.id.btn_album:  // 选择相册
                    // Album pick limited to images; the result is handled under request code 2000.
                    Intent albumIntent = new Intent(Intent.ACTION_PICK, null);
                    albumIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                    startActivityForResult(albumIntent, 2000);
                    break;
                case R.id.btn_photo_graph:  // 拍照
                    if (CommonUtils.hasCamera(ChargeInPutActivity.this)) {
                        // The camera file is deleted and created again empty, so the capture lands
                        // in a fresh file. Errors here are only printed.
                        File cameraFile = FileUtils.getCameraFile();
                        Uri uri;
                        try {
                            if (cameraFile.exists()) {
                                cameraFile.delete();
                            }
                            cameraFile.createNewFile();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // 隐式打开拍照的Activity
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        // From Android 10 the media store refuses a _data path, as getImageUri inserts.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                            cameraUri = getImageUri(cameraFile);
                        }
                        // From Android N, passing a file URI to another app throws, so a
                        // FileProvider content URI is used and read access is granted. Older
                        // versions use the plain file URI, and the camera branch of
                        // onActivityResult builds the same kind of URI.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {  //如果在Android7.0以上,使用FileProvider获取Uri
                            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            uri = FileProvider.getUriForFile(ChargeInPutActivity.this, "com.zenvanex.charge.fileprovider", cameraFile);
                        } else {
                            uri = Uri.fromFile(cameraFile);
                        }
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                        intent.putExtra("noFaceDetection", true);
                        startActivityForResult(intent, 2001);
                    } else {
                        Toast.makeText(ChargeInPutActivity.this, getResources().getString(R.string.user_no_camera),
                                Toast.LENGTH_SHORT).show();
                    }
                    break;
                default:
                    break;
            }
        }
    };
}
