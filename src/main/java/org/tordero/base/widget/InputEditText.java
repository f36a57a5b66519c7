/*
 * Composite text input that inflates a layout holding an EditText plus a left icon, clear icon,
 * arrow icon and right-hand text, and sets their visibility from styled attributes and setters.
 * Gaining focus shows the clear icon and losing focus hides it, while a text watcher shows it when
 * the text becomes non-empty and hides it when empty; both act only while isShowClearIcon is set,
 * except that losing focus always hides it. Typing also hides the right text. The isShow flags are
 * written by the setShow methods and read by these listeners, so changing them at runtime changes
 * the listeners' later behaviour.
 */
package org.tordero.base.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.tordero.base.R;

public class InputEditText extends RelativeLayout{

	private EditText mEditText;
	private ImageView mLeftIcon;
	private ImageView mClearIcon;
	private ImageView mArrowIcon;
	private TextView mRightText;
	private Context mContext;
	private boolean isShowLeftIcon;
	private boolean isShowClearIcon;
	private boolean isShowArrowIcon;
	private boolean isShowRightText;
	private boolean isPassword;
	
	private int mTextColor;
	private int mHintTextColor;
	private android.view.View.OnFocusChangeListener mOnFocusChangeListener;
	private TextWatcher mTextWatcher;
	private View mContainer;

	public InputEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	@SuppressLint("Recycle")
	private void init(Context context, AttributeSet attrs) {
		mContext = context;
		mOnFocusChangeListener = new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Focus alone decides here, so focusing an empty field still shows the clear icon,
				// and losing focus hides it even when text remains.
				if(isShowClearIcon && hasFocus){
					mClearIcon.setVisibility(View.VISIBLE);
				}else{
					mClearIcon.setVisibility(View.GONE);
				}
			}
		};
		mTextWatcher = new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// getText reads the EditText, which already holds the new text when this runs.
				if(!TextUtils.isEmpty(getText())){
					if (isShowClearIcon) {
						mClearIcon.setVisibility(View.VISIBLE);
					}
					// Typing hides the right text, and clearing the field does not bring it back;
					// only setShowRightText(true) does.
					setShowRightText(false);
				}else{
					if (isShowClearIcon) {
						mClearIcon.setVisibility(View.GONE);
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
		mContext = context;
		TypedArray a = mContext.obtainStyledAttributes(attrs, R.styleable.InputEditText);
		// Attributes are read by their index in the InputEditText styleable; a replacement layout
		// must contain every input_* id looked up below.
		int layoutId = a.getResourceId(11, R.layout.input_edittext);
		// Inflated with a null parent and then added, so the layout root's own layout_ parameters
		// are not applied.
		mContainer = LayoutInflater.from(mContext).inflate(layoutId, null);
		this.addView(mContainer);
		
		mEditText = (EditText)mContainer.findViewById(R.id.input_edittext);
		mLeftIcon = (ImageView) mContainer.findViewById(R.id.input_left_icon);
		mClearIcon = (ImageView)mContainer.findViewById(R.id.input_clear_icon);
		mArrowIcon = (ImageView)mContainer.findViewById(R.id.input_arrow_icon);
		mRightText = (TextView) mContainer.findViewById(R.id.input_right_text);
		
		//防止输入框获取焦点后内容被全选
		mEditText.setSelectAllOnFocus(false);
		
		isShowLeftIcon = a.getBoolean(7, false);
		isShowClearIcon = a.getBoolean(5, false);
		isShowArrowIcon = a.getBoolean(6, false);
		isShowRightText = a.getBoolean(8, false);
		// These run before any text is set, so setShowClearIcon here still sees an empty field and
		// hides the icon.
		setShowLeftIcon(isShowLeftIcon);
		setShowClearIcon(isShowClearIcon);
		setShowArrowIcon(isShowArrowIcon);
		setShowRightText(isShowRightText);
		
		String hintText = a.getString(1);
		if(!TextUtils.isEmpty(hintText)){
			mEditText.setHint(hintText);
		}
		
		String text = a.getString(0);
		if(!TextUtils.isEmpty(text)){
			mEditText.setText(text);
			// Applied again once the initial text is in, because the text watcher is attached
			// later and does not see this text; a preset non-empty text then shows the clear icon
			// when enabled.
			setShowClearIcon(isShowClearIcon);
		}
		
		mTextColor = a.getColor(2, Color.parseColor("#848484"));
		mHintTextColor = a.getColor(3, Color.parseColor("#FFA7A7A7"));
		mEditText.setTextColor(mTextColor);
		mEditText.setHintTextColor(mHintTextColor);
		
		int defaultSize = mContext.getResources().getDimensionPixelSize(R.dimen.textLargeSize);
		// Read as a whole-pixel offset and applied in pixels, so no further scaling happens.
		float textSize = a.getDimensionPixelOffset(12, defaultSize);
		mEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		mRightText.setText(a.getString(10));
		// Falls back to a transparent color resource when no icon is given.
		mLeftIcon.setImageResource(a.getResourceId(9, R.color.transparent));
		
		// setPassword replaces the whole input type, so any inputType set in the inflated layout
		// is overwritten.
		setPassword(a.getBoolean(4, false));
		
		mClearIcon.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Emptying the text fires the watcher, which hides the clear icon.
				mEditText.setText("");
			}
		});
		
		// Listeners are attached last, so the setup above does not trigger them.
		mEditText.addTextChangedListener(mTextWatcher);
		
		mEditText.setOnFocusChangeListener(mOnFocusChangeListener);
	}
	
	public EditText getEditText() {
		return mEditText;
	}
	
	public ImageView getLeftIcon(){
		return mLeftIcon;
	}
	
	public ImageView getClearIcon(){
		return mClearIcon;
	}
	
	public ImageView getArrowIcon(){
		return mArrowIcon;
	}

	public String getText() {
		return mEditText.getText().toString();
	}
	
	public TextView getRightText() {
		return mRightText;
	}
	
	public void setBackground(int resId){
		setBackgroundResource(resId);
	}
	
	/**
	 * Only the reference changes: the new EditText is not placed in the layout and gets neither
	 * the watcher nor the focus listener, while getText and the other setters use it from now on.
	 */
	public void setEditText(EditText editText) {
		mEditText = editText;
	}
	
	public void setLeftIcon(int resId){
		mLeftIcon.setImageResource(resId);
	}
	
	public void setLeftIcon(Bitmap bitmap){
		mLeftIcon.setImageBitmap(bitmap);
	}
	
	/**
	 * Like the other view setters, this swaps only the field; the inflated view stays in the
	 * layout.
	 */
	public void setLeftIcon(ImageView imageView){
		mLeftIcon = imageView;
	}
	
	public void setClearIcon(ImageView imageView){
		mClearIcon = imageView;
	}
	
	public void setArrowIcon(ImageView imageView){
		mArrowIcon = imageView;
	}
	
	public void setArrowIconOnClickListener(OnClickListener onClickListener){
		mArrowIcon.setOnClickListener(onClickListener);
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		// On API 11 and above the shadow view is shown when enabled and hidden when disabled; the
		// EditText itself is not touched here.
		if(android.os.Build.VERSION.SDK_INT >= 11){
			View shadowView = mContainer.findViewById(R.id.shadow);
			if(enabled){
				shadowView.setVisibility(View.VISIBLE);
			}else{
				shadowView.setVisibility(View.GONE);
			}
		}
		mLeftIcon.setEnabled(enabled);
		mClearIcon.setEnabled(enabled);
		mArrowIcon.setEnabled(enabled);
	}
	
	public void setPassword(boolean isPassword) {
		this.isPassword = isPassword;
		if (isPassword) {
			// The password variation is combined with TYPE_CLASS_TEXT, the class it belongs to.
			mEditText.setInputType(InputType.TYPE_CLASS_TEXT
					| InputType.TYPE_TEXT_VARIATION_PASSWORD);
		} else {
			mEditText.setInputType(InputType.TYPE_CLASS_TEXT);
		}
	}
	
	public void setSelection(int index){
		mEditText.setSelection(index);
	}
	
	public void setShowLeftIcon(boolean isShowLeftIcon) {
		this.isShowLeftIcon = isShowLeftIcon;
		if (isShowLeftIcon) {
			mLeftIcon.setVisibility(View.VISIBLE);
		} else {
			mLeftIcon.setVisibility(View.GONE);
		}
	}
	
	public void setShowClearIcon(boolean isShowClearIcon) {
		this.isShowClearIcon = isShowClearIcon;
		// The icon appears only when enabled and the field already has text; otherwise the watcher
		// or focus listener shows it later.
		if (isShowClearIcon && !TextUtils.isEmpty(getText())) {
			mClearIcon.setVisibility(View.VISIBLE);
		} else {
			mClearIcon.setVisibility(View.GONE);
		}
	}

	public void setShowArrowIcon(boolean isShowArrowIcon) {
		this.isShowArrowIcon = isShowArrowIcon;
		if (isShowArrowIcon) {
			mArrowIcon.setVisibility(View.VISIBLE);
		} else {
			mArrowIcon.setVisibility(View.GONE);
		}
	}
	
	public void setShowRightText(boolean isShowRightText) {
		this.isShowRightText = isShowRightText;
		if (isShowRightText) {
			mRightText.setVisibility(View.VISIBLE);
		} else {
			mRightText.setVisibility(View.GONE);
		}
	}

	public void setText(String text) {
		mEditText.setText(text);
	}
	
	public void setHint(String text){
		mEditText.setHint(text);
	}
	
	public void setTextView(TextView textView) {
		mRightText = textView;
	}
	
	public void setContext(Context context) {
		mContext = context;
	}

}
