/*
 * A preference row that shows fixed text, read from the XML attribute "text" or set by `setText`,
 * in the view found by `Customize.getId("line")`, aligned left or centred.
 */
package jp.co.galsalia.WifiConnect;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public class LinePreference extends Preference {
	private String Text = "";
	private int gravity = Gravity.LEFT;

    //コンストラクタ
    public LinePreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        //引数でテキストを取得（なければ空白にしておく）
        Text = attrs.getAttributeValue(null, "text");

        //引数でタイトルの寄せ方を取得（なければ左寄せにしておく）
        String g = attrs.getAttributeValue(null, "gravity");
        // Only the exact value "center" centres the text; any other value, or no attribute, keeps
        // Gravity.LEFT.
        if (g != null) {
            if (g.equals("center")) {
                gravity = Gravity.CENTER;
            }
        }
    }

    //テキストをセットするメソッド
    public void setText(String str) {
        Text = str;
    }

    @Override
    protected void onBindView(View view) {
        //レイアウトファイルからViewを取得
        int id = Customize.getId("line");
        // An id of 0 means no such view is looked up, and the row is bound without the text.
        if (id != 0) {
            TextView text = (TextView) view.findViewById(id);
            text.setText(Text);
            text.setGravity(gravity);
        }
        super.onBindView(view);
    }
}
