/*
 * An EditTextPreference that rejects empty input and, for password-type fields, stores the value
 * encrypted with `CryptUtil` while showing it decrypted. `onClick()` opens the dialog and replaces
 * the OK button's listener with `onClick(View)`, which checks the input, encrypts it if needed,
 * and then completes the positive close itself. `getText` decrypts the stored value for password
 * fields.
 */
package jp.co.galsalia.WifiConnect;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.EditTextPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;

public class MyEditTextPreference  extends EditTextPreference implements OnClickListener {

	private Context m_context = null;
	
	public MyEditTextPreference(Context context) {
		this(context,null);
	}
	
	public MyEditTextPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		m_context = context;
	}

	@Override
	protected void onClick() {
		// super.onClick() builds and shows the dialog, so getEditText() and getDialog() are ready
		// only after it.
		super.onClick();
		// EditTextプリファレンスのダイアログ側本体
		EditText mEditText = getEditText();
		if (mEditText != null) {
			// Clears an error left from a previous attempt and shows the field again, since a
			// password save hides it.
			mEditText.setError(null);
			mEditText.setVisibility(View.VISIBLE);
		}
		// EditText値チェック用としてPositive（OK）ボタンを押下時のOnClickEventをHookする
		AlertDialog ad = (AlertDialog) getDialog();
		// Replacing the OK listener stops the dialog from closing on its own, so a rejected entry
		// leaves it open.
		if (ad != null) {
			Button b = ad.getButton(AlertDialog.BUTTON_POSITIVE);
			if (b != null) {
				b.setOnClickListener(this);
			}
		}
	}

	/**
	 * Masks to class and variation bits, so flags such as no-suggestions are ignored;
	 * TEXT|PASSWORD matches, but TEXT|VISIBLE_PASSWORD does not.
	 */
	private boolean isPasswordInputType(int inputType) {
		final int variation =
			inputType & (EditorInfo.TYPE_MASK_CLASS | EditorInfo.TYPE_MASK_VARIATION);
		return variation
			== (EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_VARIATION_PASSWORD);
	}

	@Override
	public void onClick(View v) {
		boolean check_null;
		EditText mEditText;
		AlertDialog dd;
		String t;

		mEditText = getEditText();
		if (mEditText != null) {
			t = mEditText.getText().toString();
			check_null = true;
			
			// 押下時にエントリ値のチェックを行う
			if(check_null && t.length() <= 0){
				// Empty input shows an error on the field and returns, so the dialog stays open
				// and nothing is saved.
				String msg = m_context.getString(R.string.alert_no_entry);
				mEditText.setError(msg);
				return;
			}

			if (isPasswordInputType(mEditText.getInputType())) {
				if (t.length() <= 0) {
					mEditText.setText("");
				} else {
					String etext = CryptUtil.encrypt(t);
					// The field is hidden before the Base64 ciphertext is put into it, so the
					// ciphertext is not shown while the dialog closes.
					mEditText.setVisibility(View.INVISIBLE);
					mEditText.setText(etext);
				}
			}
		}
		
		// Records the positive button and then dismisses, so EditTextPreference saves the field's
		// current text, which is the ciphertext for password fields.
		dd = (AlertDialog) getDialog();
		onClick(dd, DialogInterface.BUTTON_POSITIVE);
		dd.dismiss();
	}

	/**
	 * Password fields keep ciphertext in preferences; this decrypts it for display and callers. If
	 * decryption fails, the result is null.
	 */
	@Override
	public String getText() {
		String ptext = super.getText();
		EditText mEditText = getEditText();
		if (mEditText != null) {
			if (ptext != null && ptext.length() > 0) {
				if (isPasswordInputType(mEditText.getInputType())) {
					String dtext = CryptUtil.decrypt(ptext);
					return dtext;
				}
			}
		}
		return ptext;
	}
}
