/*
 * Runs a piggy bank screen in which a calculator-style keypad edits an amount, and the 貯金 and 出金
 * buttons record it with running monthly and overall totals that are kept in SharedPreferences.
 * onCreate loads the saved records into save_rirekis and then calls dspScrnMain, which builds the
 * keypad layout once and shows it again on later calls. dspScrnList swaps in a newest-first list
 * of records, and the options menu goes back to the keypad or loads web pages into a WebView. The
 * 計算 button checks the parentheses and then hands the text to a recursive-descent parser
 * (expression, term, factor, number). That parser shares the static fields ch, pos and oStr, so
 * oStr must be set and readCh called before expression runs.
 */
package jp.eldeza.apli.intendedpiggybank;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.ListIterator;

public class MainActivity extends Activity
{
	private static final int WC = ViewGroup.LayoutParams.WRAP_CONTENT;
	private static final int FP = ViewGroup.LayoutParams.FILL_PARENT;

	/**
	 * Menu id for the 戻る item; the other two menu items use the literal ids 2 and 3, so any new id
	 * must avoid 1, 2 and 3.
	 */
	private final int MENU_RETURN = 1;	

	private TableLayout mainLayout = null;
	private TableLayout subLayout = null;

	private EditText etExpression = null;
	private Button btFnc1 = null;

	private TextView tvExpression = null;
	private ArrayList<Button> buttons = null;

	private final SimpleDateFormat dateFormat1 = new SimpleDateFormat( "yyyy/MM/dd" );
	/**
	 * Indexed by the "u" day number, which runs from 1 for Monday to 7 for Sunday, so slot 0 is
	 * never used.
	 */
	private static final String[] weeks ={ "", "月", "火", "水", "木", "金", "土", "日" };
	private final SimpleDateFormat dateFormat2 = new SimpleDateFormat( "u" );
	private final SimpleDateFormat dateFormat3 = new SimpleDateFormat( "HH:mm:ss" );

	private Activity acty = null;
	private int SCREEN_WIDTH = 0;
	/**
	 * Counts the digit keys 1 to 9 as the keypad loop creates them, so each key's label matches
	 * the digit it inserts.
	 */
	private int num = 0;

	private SharedPreferences sharedPreferences = null;
	private SharedPreferences.Editor editor = null;

	/**
	 * In-memory copy of the records: the entry at index i matches the preference keys that end in
	 * i, and the oldest record comes first.
	 */
	private ArrayList<Hashtable<String, String>> save_rirekis = null;
	/**
	 * Set by dspScrnMain and dspScrnList; the option menu callbacks read it to decide whether to
	 * offer 戻る.
	 */
	private boolean menuflg = false;

	private Handler handler = null;
	private Hashtable<String, String> hash_item = null;
	/**
	 * Record count, stored under the key "rirekiMax"; after each change it is set back to
	 * save_rirekis.size().
	 */
	private int rirekiMax = 0;

	private List<String> lItem = new ArrayList<String>();
	private int delPos = 0;
	/**
	 * Scratch record fields shared by onCreate, the deposit and withdrawal handlers, saveRireki
	 * and dspScrnList; saveRireki writes whatever they hold, so they must be filled in before it
	 * is called.
	 */
	private String datetime = "";
	private String kind = "";
	private String money = "";
	private String sum_month = "";
	private String sum_total = "";

	private EditText etTeisuuMei = null;
	private EditText etTeisuu = null;

	private static final String DATETIME = "datetime";
	private static final String KIND = "kind";
	private static final String MONEY = "money";
	private static final String SUM_MONTH = "sum_month";
	private static final String SUM_TOTAL = "sum_total";

	/**
	 * Indexed by the stored kind string, "0" for a deposit and "1" for a withdrawal.
	 */
	private static final String[] kinds ={ "貯金", "出金" };

	private int editnum = 0;

	private AlertDialog.Builder alertDialog = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Both window flags are changed here, before any content view is set, so the screen opens
		// full screen.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setTheme(android.R.style.Theme_Holo);
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		SCREEN_WIDTH = wm.getDefaultDisplay().getWidth();

		sharedPreferences = getSharedPreferences("intendedpiggybank", MODE_PRIVATE);
		editor = sharedPreferences.edit();

		// Rebuilds each record from the keys datetime0, kind0 and so on, up to the saved count; a
		// missing key reads back as an empty string.
		rirekiMax = sharedPreferences.getInt("rirekiMax", 0);
		save_rirekis = new ArrayList<Hashtable<String, String>>();
		for(int i= 0; i< rirekiMax; i++) {
			datetime = sharedPreferences.getString("datetime"+i, "");
			kind = sharedPreferences.getString("kind"+i, "");
			money = sharedPreferences.getString("money"+i, "");
			sum_month = sharedPreferences.getString("sum_month"+i, "");
			sum_total = sharedPreferences.getString("sum_total"+i, "");
			hash_item = new Hashtable<String, String>();
			hash_item.put(DATETIME, datetime );
			hash_item.put(KIND, kind );
			hash_item.put(MONEY, money );
			hash_item.put(SUM_MONTH, sum_month );
			hash_item.put(SUM_TOTAL, sum_total );
			save_rirekis.add(hash_item);
		}
		handler = new Handler();
		acty = this;

		// Runs last, so that save_rirekis and rirekiMax are ready before any button can read them.
		dspScrnMain();
	}
	/**
	 * メッセージの表示を行うメソッドです。     
	 * @param msg 表示させたいメッセージ
	 */
	public void displayMessage(String msg)
	{
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 最新の履歴を保存するメソッドです。
	 */
	private void saveRireki()
	{
		// Writes only the newest record, at index rirekiMax-1, so the caller must have added the
		// record and updated rirekiMax first; commit writes synchronously.
		int i = rirekiMax - 1;
		editor.putString("datetime"+i, datetime);
		editor.putString("kind"+i, kind);
		editor.putString("money"+i, money);
		editor.putString("sum_month"+i, sum_month);
		editor.putString("sum_total"+i, sum_total);
		editor.putInt("rirekiMax", rirekiMax);
		editor.commit();
	}

	public void dspScrnMain()
	{
		// Clearing the flag drops 戻る from the options menu while the keypad is shown.
		menuflg = false;

		// The layout is built only once; later calls show the same views again, so the text in the
		// amount box survives a trip to the list.
		if(mainLayout != null) {

			setContentView(mainLayout);

		}
		else {

			mainLayout = new TableLayout(this);
			mainLayout.setBackgroundColor(Color.WHITE);
			mainLayout.setGravity(Gravity.CENTER);

			buttons = new ArrayList<Button>();

			TableRow row = new TableRow(this); 		// 入力テキスト表示を行う
			row.setGravity(Gravity.CENTER);

			tvExpression = new TextView(this);
			tvExpression.setText("金額：");
			tvExpression.setGravity(Gravity.LEFT);
			tvExpression.setSingleLine();
			tvExpression.setBackgroundColor(Color.WHITE);
			tvExpression.setTextColor(Color.BLACK);
			tvExpression.setTextSize(16);

			row.addView(tvExpression);

			etExpression = new EditText(this);
			etExpression.setText("");
			etExpression.setGravity(Gravity.LEFT);
			etExpression.setSingleLine();
			etExpression.setBackgroundColor(Color.LTGRAY);
			etExpression.setTextColor(Color.BLACK);
			etExpression.setTextSize(16);
			// The box width is the screen width minus a fixed 400 pixels, which leaves room for
			// the label and the ← button in the same row.
			etExpression.setWidth(SCREEN_WIDTH-400);
			// TYPE_NULL keeps the soft keyboard closed, so text enters only through the
			// on-screen buttons.
			etExpression.setInputType(InputType.TYPE_NULL);

			row.addView(etExpression);

			Button button = new Button(this);
			buttons.add(button); // ボタンリストに設定
			button.setTextColor(Color.WHITE);
			button.setText("←");
			button.setOnClickListener(
				new View.OnClickListener() {
					public void onClick( View v ) 
					{
						// Deletes the one character before the cursor; for example "123" with the
						// cursor at 3 becomes "12" with the cursor at 2, and nothing happens at
						// position 0.
						int pos = etExpression.getSelectionStart();
						String old = etExpression.getText().toString();
						if(pos!= 0) {
							String pre = old.substring( 0, pos-1 ); 	// カーソルより前
							String post = old.substring( pos ); 	// カーソル以降
							etExpression.setText( pre + post );
							etExpression.setSelection( pos-1 );	// カーソル位置を調整する
						}
					}
				}
			);
			row.addView( button );

			mainLayout.addView(row);
			row = new TableRow(this);
			row.setGravity( Gravity.CENTER );

			// A 4x4 grid: digits take columns 0 to 2 of rows 0 to 2, row 3 holds 0, ., % and ÷,
			// and column 3 holds the operators; the loop below picks each handler by this row and
			// column.
			String[][] btLabels = {
				{" １ "," ２ "," ３ "," ＋ "},{" ４ "," ５ "," ６ "," － "},
				{" ７ "," ８ "," ９ "," × "},{" ０ "," ． "," ％ "," ÷ "}
			};

			String[] fnc = { "  貯 金  ","  出 金  ","クリア","貯金履歴","履歴消去" };

			// Each section is its own nested TableLayout that spans three columns of mainLayout,
			// so the rows inside can have their own column widths.
			TableRow.LayoutParams lParams = new TableRow.LayoutParams(FP, WC);
			lParams.span= 3;
			subLayout = new TableLayout(this);
			subLayout.setBackgroundColor(Color.WHITE);
			subLayout.setGravity(Gravity.CENTER);	

			row = new TableRow(this); 		
			row.setGravity(Gravity.CENTER);
			row.addView(subLayout, lParams);
			mainLayout.addView(row);	

			row = new TableRow(this); 	// 貯金・出金・クリアボタン表示を行う
			TableRow.LayoutParams lParams2 = new TableRow.LayoutParams(FP, WC);
			row.setLayoutParams(lParams2);
			row.setGravity(Gravity.CENTER);
			subLayout.addView(row);

			Button button2 = new Button(this);
			buttons.add(button2); // ボタンリストに設定
			button2.setTextColor(Color.WHITE);
			button2.setText(fnc[0]);	// 貯金
			button2.setOnClickListener(	// 貯金処理
				new View.OnClickListener() {
					public void onClick( View v )
					{
						String old = etExpression.getText().toString();
						if(old.equals("")) {
							displayMessage("入力されていません");
						}
						else {
							if(!isNumber(old)) {
								displayMessage("金額ではありません");
								return;
							}
							// isNumber has already limited the text to a whole int, so the parsed
							// amount has no fraction, and money is stored in double form, for
							// example "300.0".
							double moneyF = Double.parseDouble(old);
							kind = "0";	// 貯金
							money = moneyF+"";
							// With earlier records, both totals carry on from the last record, but
							// the monthly total starts again from 0 when the last record falls in
							// a different year or month. For example, a January record with a
							// monthly total of 500 and an overall total of 2000, followed by a
							// February deposit of 300, gives a monthly total of 300 and an overall
							// total of 2300.
							if(rirekiMax> 0) {
								Calendar cal = Calendar.getInstance();
								Date now = cal.getTime();
								hash_item = save_rirekis.get(rirekiMax-1);
								datetime = hash_item.get(DATETIME);
								// datetime is stored in the Date.toString form and read back here
								// with the Date(String) constructor.
								Date lastDate = new Date(datetime);
								Calendar lastCal = Calendar.getInstance();
								lastCal.setTime(lastDate);
								double sumMonth = 0.0;
								if(lastCal.get(Calendar.YEAR)== cal.get(Calendar.YEAR) &&
									lastCal.get(Calendar.MONTH)== cal.get(Calendar.MONTH)) {
									sumMonth = Double.parseDouble(hash_item.get(SUM_MONTH));
								}
								double sumTotal = Double.parseDouble(hash_item.get(SUM_TOTAL));
								datetime = now +"";
								sum_month = (sumMonth+ moneyF)+"";
								sum_total = (sumTotal+ moneyF)+"";
							}
							else {
								Calendar cal = Calendar.getInstance();
								Date now = cal.getTime();
								datetime = now +"";
								sum_month = moneyF +"";
								sum_total = moneyF +"";
							}
							hash_item = new Hashtable<String, String>();
							hash_item.put(DATETIME, datetime );
							hash_item.put(KIND, kind );
							hash_item.put(MONEY, money );
							hash_item.put(SUM_MONTH, sum_month );
							hash_item.put(SUM_TOTAL, sum_total );

							save_rirekis.add(hash_item);
							// The count is updated before saveRireki, which uses it to pick the
							// index it writes to.
							rirekiMax = save_rirekis.size();
							saveRireki();
							etExpression.setText("");
							displayMessage("「貯金」として記録しました");
						}
					}
				}
			);
			row.addView( button2 );

			btFnc1 = new Button(this);
			btFnc1.setTextColor(Color.WHITE);
			btFnc1.setText(fnc[1]);	// 出金
			btFnc1.setOnClickListener(	// 出金処理
				new View.OnClickListener() {
					public void onClick( View v )
					{
						String old = etExpression.getText().toString();
						if(old.equals("")) {
							displayMessage("入力されていません");
						}
						else {
							if(!isNumber(old)) {
								displayMessage("金額ではありません");
								return;
							}
							// A withdrawal is stored as a negative amount, so 200 becomes "-200.0"
							// and the same additions lower both totals.
							double moneyF = Double.parseDouble(old)* -1;
							kind = "1";
							money = moneyF+"";
							if(rirekiMax> 0) {
								Calendar cal = Calendar.getInstance();
								Date now = cal.getTime();
								hash_item = save_rirekis.get(rirekiMax-1);
								datetime = hash_item.get(DATETIME);
								Date lastDate = new Date(datetime);
								Calendar lastCal = Calendar.getInstance();
								lastCal.setTime(lastDate);
								double sumMonth = 0.0;
								if(lastCal.get(Calendar.YEAR)== cal.get(Calendar.YEAR) &&
									lastCal.get(Calendar.MONTH)== cal.get(Calendar.MONTH)) {
									sumMonth = Double.parseDouble(hash_item.get(SUM_MONTH));
								}
								double sumTotal = Double.parseDouble(hash_item.get(SUM_TOTAL));
								datetime = now +"";
								sum_month = (sumMonth+ moneyF)+"";
								sum_total = (sumTotal+ moneyF)+"";
							}
							else {
								Calendar cal = Calendar.getInstance();
								Date now = cal.getTime();
								datetime = now +"";
								sum_month = moneyF +"";
								sum_total = moneyF +"";
							}
							hash_item = new Hashtable<String, String>();
							hash_item.put(DATETIME, datetime );
							hash_item.put(KIND, kind );
							hash_item.put(MONEY, money );
							hash_item.put(SUM_MONTH, sum_month );
							hash_item.put(SUM_TOTAL, sum_total );

							save_rirekis.add(hash_item);
							rirekiMax = save_rirekis.size();
							saveRireki();
							etExpression.setText("");
							displayMessage("「出金」として記録しました");
						}
					}
				}
			);
			row.addView( btFnc1 );

			// The field is reused for each of the next buttons, because the listener keeps the
			// reference each button needs.
			btFnc1 = new Button(this);
			btFnc1.setTextColor(Color.WHITE);
			btFnc1.setText(fnc[2]);	// クリア
			btFnc1.setOnClickListener(	 	// クリア処理
				new View.OnClickListener() {
					public void onClick( View v ) 
					{
						etExpression.setText("");
					}
				}
			);
			row.addView(btFnc1);

			TableRow.LayoutParams lParams2cell = new TableRow.LayoutParams(FP, WC);
			lParams2cell.span= 2;
			subLayout = new TableLayout(this);
			subLayout.setBackgroundColor(Color.WHITE);
			subLayout.setGravity(Gravity.CENTER);	

			row = new TableRow(this); 		
			row.setGravity(Gravity.CENTER);
			row.addView(subLayout, lParams2cell);
			mainLayout.addView(row);	

			row = new TableRow(this); 
			TableRow.LayoutParams lParams3 = new TableRow.LayoutParams(FP, WC);
			row.setLayoutParams(lParams3);
			row.setGravity( Gravity.CENTER );
			subLayout.addView(row);

			Button button3 = new Button(this);
			buttons.add(button3); // ボタンリストに設定
			button3.setTextColor(Color.WHITE);
			button3.setText(fnc[3]);	// 貯金履歴
			button3.setOnClickListener(	// リスト表示処理
				new View.OnClickListener() {
					public void onClick( View v )
					{
						// With no records the list is not shown, so dspScrnList always has at
						// least one record to display.
						if(rirekiMax == 0 ) {
							displayMessage("履歴はありません");
							return;
						}
						dspScrnList();
					}
				}
			);
			row.addView( button3 );

			btFnc1 = new Button(this);
			btFnc1.setTextColor(Color.WHITE);
			btFnc1.setText(fnc[4]);	// 履歴消去
			btFnc1.setOnClickListener(	// 履歴消去処理
				new View.OnClickListener() {
					public void onClick( View v ) 
					{
						if(rirekiMax == 0 ) {
							displayMessage("履歴はありません");
							return;
						}
						dspDialogDelRireki();
					}
				}
			);
			row.addView( btFnc1 );

			TableRow.LayoutParams lParams4cell = new TableRow.LayoutParams(FP, WC);
			lParams4cell.span= 3;
			subLayout = new TableLayout(this);
			subLayout.setBackgroundColor(Color.WHITE);
			subLayout.setGravity(Gravity.CENTER);	

			row = new TableRow(this); 	
			row.setGravity(Gravity.CENTER);
			row.addView(subLayout, lParams4cell);
			mainLayout.addView(row);	
			br(subLayout);

			// Builds the four keypad rows; only the digit branch uses num, and it raises it once
			// per digit key.
			for(int i= 0; i< btLabels.length; i++ ) {
				row = new TableRow(this); 
				TableRow.LayoutParams rrParams = new TableRow.LayoutParams(FP, WC);
				row.setLayoutParams(rrParams);
				row.setGravity( Gravity.CENTER );
				subLayout.addView(row);

				for(int j= 0; j< btLabels[0].length; j++ ) { // 数字ボタン表示

					Button keyButton = new Button(this);
					keyButton.setTextColor(Color.WHITE);
					keyButton.setText(btLabels[i][j]); 

					if(i== 3) { // 0 ． ％ ／ボタン

						if(j== 0) { // 0ボタン

							keyButton.setOnClickListener(
								new View.OnClickListener() {
									public void onClick( View v )
									{
										pushEvent("0");
									}
								}
							);

						} 
						else if(j== 1) { // ．ボタン

							buttons.add(keyButton); // ボタンリストに設定
							keyButton.setOnClickListener(
								new View.OnClickListener() {
									public void onClick( View v )
									{
										pushEvent(".");
									}
								}
							);

						} 
						else if(j== 2) { // ％ボタン

							buttons.add(keyButton); // ボタンリストに設定
							keyButton.setOnClickListener(
								new View.OnClickListener() {
									public void onClick( View v )
									{
										pushEvent("%");
									}
								}
							);
						}
						else if(j== 3) { // ／ボタン

							buttons.add(keyButton); // ボタンリストに設定
							keyButton.setOnClickListener(
								new View.OnClickListener() {
									public void onClick( View v )
									{
										pushEvent("/");
									}
								}
							);

						}

					} 
					else if(j== 3) { // ＋ − ×ボタン

						if(i== 0) { // ＋ボタン

							buttons.add(keyButton); // ボタンリストに設定
							keyButton.setOnClickListener(
								new View.OnClickListener() {
									public void onClick( View v )
									{
										pushEvent("+");
									}
								}
							);

						} 
						else if(i== 1) { // －ボタン

							buttons.add(keyButton); // ボタンリストに設定
							keyButton.setOnClickListener(
								new View.OnClickListener() {
									public void onClick( View v )
									{
										pushEvent("-");
									}
								}
							);

						} 
						else if(i== 2) { // ×ボタン

							buttons.add(keyButton); // ボタンリストに設定
							keyButton.setOnClickListener(
								new View.OnClickListener() {
									public void onClick( View v )
									{
										pushEvent("*");
									}
								}
							);

						}

					} 
					else { // 数字ボタン

						// Row 0 gets 1 to 3, row 1 gets 4 to 6 and row 2 gets 7 to 9; strNum is a
						// final copy, so each listener keeps its own digit.
						num++;
						final String strNum = ""+num;
						keyButton.setOnClickListener( // 数字ボタン処理
							new View.OnClickListener() {
								@Override
								public void onClick( View v ) 
								{
									pushEvent(strNum);		
								}
							}
						);
					}
					row.addView( keyButton );
				}
			}

			TableRow.LayoutParams lParams5 = new TableRow.LayoutParams(FP, WC);
			lParams5.span= 3;
			subLayout = new TableLayout(this);
			subLayout.setBackgroundColor(Color.WHITE);
			subLayout.setGravity(Gravity.CENTER);	

			row = new TableRow(this); 		
			row.setGravity(Gravity.CENTER);
			row.addView(subLayout, lParams5);
			mainLayout.addView(row);	

			row = new TableRow(this); 	// 計算（）を表示を行う
			TableRow.LayoutParams lParams6 = new TableRow.LayoutParams(FP, WC);
			row.setLayoutParams(lParams6);
			row.setGravity(Gravity.CENTER);
			subLayout.addView(row);

			Button button5 = new Button(this);
			buttons.add(button5); // ボタンリストに設定
			button5.setTextColor(Color.WHITE);
			button5.setText("　計　算　"); 
			button5.setOnClickListener( // 計算ボタン処理
				new View.OnClickListener() {
					@Override
					public void onClick( View v ) 
					{
						String old = etExpression.getText().toString();

						// These are the static parser fields, not the locals of pushEvent; they
						// are cleared before the new input is read.
						pos= 0; ch= 0;	// 計算処理
						// parenDepth tracks parenthesis depth. closedParens marks that the
						// previous character was ')', after which a digit, '(' or 'D' is refused.
						// "(1+2)3" and "(1)(2)" are rejected, while "(1+2)*3" passes.
						int parenDepth = 0;
						int closedParens = 0;
						// A single pass over the text that checks only the parentheses and what
						// follows ')'; the grammar itself is checked by the parser below.
						for(int i= 0; i< old.length();) {
							String s = old.substring( i, i+1);
							if("(".equals(s)) parenDepth++;
							if(")".equals(s)) {
								closedParens++;
								parenDepth--;
							}
							else {
								if(closedParens!= 0) {
									char c = s.charAt(0);
									if(Character.isDigit(c)) {
										displayMessage("入力に誤りがあります");
										return;
									}
									if("(".equals(s)) {
										displayMessage("入力に誤りがあります");
										return;
									}
									if("D".equals(s)) {
										displayMessage("入力に誤りがあります");
										return;
									}
									closedParens= 0;
								}
							}
							i++;
						}
						// A nonzero depth at the end means unbalanced parentheses, for example
						// "(1+2" ends at 1; ")(" ends at 0 and is left for the parser to reject.
						if(parenDepth!= 0) {
							displayMessage("入力に誤りがあります");
							return;
						}
						// oStr must be set before readCh, which reads from it.
						oStr = old; pos = 0;

						// Loads the first character into ch, because every parse method expects ch
						// to hold the current character.
						readCh();	// 演算処理
						double res = 0;
						try{
							res = expression();
							// Characters left unread after a complete expression, as in "50%5" or "1.2.3",
							// are an input error.
							if(ch!= 0) throw new Exception();
							// A whole result within int range is written without a fraction, for example "7",
							// so that 貯金 and 出金 accept it; others keep the double form, for example "3.5".
							String resStr = res== (int)res ? (int)res+"" : res+"";
							etExpression.setText(resStr);  
							etExpression.setSelection(resStr.length());	// カーソル位置を文字列の最後に移動させる

							new Thread(new Runnable()
							{
								@Override
								public void run()
								{
									handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											try
											{
												Thread.sleep(100); 
											}
											catch(Exception e){}
										}
									});
								}
							}).start();
						}
						catch(Exception e) {
							displayMessage("入力に誤りがあります");
							return;
						}
					}
				}
			);
			row.addView( button5 ); 

			Button button6 = new Button(this);
			button6.setTextColor(Color.WHITE);
			button6.setText(" （ "); 
			buttons.add(button6); 
			button6.setOnClickListener( 
				new View.OnClickListener() {
					@Override
					public void onClick( View v ) 
					{
						pushEvent("(");
					}
				}
			);
			row.addView(button6);

			Button button7 = new Button(this);
			button7.setText(" ） "); 
			button7.setTextColor(Color.WHITE);
			buttons.add(button7); 
			button7.setOnClickListener( 
				new View.OnClickListener() {
					@Override
					public void onClick( View v ) 
					{
						pushEvent(")");
					}
				}
			);
			row.addView(button7);

			setContentView(mainLayout);
		}
	}

	public void dspScrnList()
	{
		lItem = new ArrayList<String>();
		// Row 0 of the adapter is the header, so record rows start at position 1.
		lItem.add("《貯金履歴》\n※MENUボタン押下、「戻る」選択で戻ります");

		menuflg = true;
		KoumokuHensyuArrayAdapter adapt = new KoumokuHensyuArrayAdapter(MainActivity.this, R.layout.listview);
		// Starts the iterator at the end and walks backwards, so the newest record is listed
		// first.
		ListIterator<Hashtable<String, String>> li = save_rirekis.listIterator(save_rirekis.size());
		while(li.hasPrevious()) {
			hash_item = li.previous();
			datetime = hash_item.get(DATETIME);
			String date_year = dateFormat1.format(new Date(datetime));
			// "u" turns the date into a day number from 1 to 7, which picks the Japanese weekday
			// name from weeks.
			String date_week = weeks[Integer.parseInt(dateFormat2.format(new Date(datetime)))];
			String date_time = dateFormat3.format(new Date(datetime));
			kind = hash_item.get(KIND);
			money = hash_item.get(MONEY);
			sum_month = hash_item.get(SUM_MONTH);
			sum_total = hash_item.get(SUM_TOTAL);
			// Amounts are rounded to whole yen for display only; the stored strings keep their
			// double form.
			long moneyL = Math.round(Double.parseDouble(money));
			long sumMonthL = Math.round(Double.parseDouble(sum_month));
			long sumTotalL = Math.round(Double.parseDouble(sum_total));

			lItem.add(date_year+"("+date_week+")  "+date_time+ "\n"+
				"【"+ kinds[Integer.parseInt(kind)]+"】  金額:"+moneyL+"円"+
				"\n  今月計:"+sumMonthL+"円"+
				"\n  通算計:"+sumTotalL+"円");
		}		
		// Copies the strings into the adapter in order, so adapter positions match the indexes of
		// lItem that getView reads.
		for(int i = 0; i < lItem.size(); i++)
			adapt.add(lItem.get(i));

		ListView lView = new ListView(this);
		lView.setAdapter(adapt);
		setContentView(lView);
	}

	private class KoumokuHensyuArrayAdapter extends ArrayAdapter<String>
	{
		private LayoutInflater inflater;
		private int layout;
		private int selKoumokuNum = 0;

		public KoumokuHensyuArrayAdapter(Context context, int textViewResourceId)
		{
			super(context, textViewResourceId);
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			layout = textViewResourceId;
		}

		@Override
		public void add(String geji) {
			super.add(geji);
		}		

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View view = convertView;
			// Each branch sets its own text, gravity, size and listener, so a recycled convertView
			// carries nothing over from the other kind of row.
			if(position== 0) {
				if(view== null) view = inflater.inflate(layout, null);
				((TextView)view.findViewById(R.id.TextView01)).setText("《金額一覧》");
				((TextView)view.findViewById(R.id.TextView01)).setGravity(Gravity.CENTER);
				((TextView)view.findViewById(R.id.TextView01)).setTextSize(20);

				((TextView)view.findViewById(R.id.TextView01)).setOnClickListener(	// メイン画面に戻る
					new View.OnClickListener() {
						public void onClick( View v ) 
						{
							dspScrnMain();
						}
					}
				);
			}
			else {
				// The row text comes straight from lItem at this position, which matches the
				// adapter because both hold the same strings in the same order.
				selKoumokuNum = position;
				if(view== null) view = inflater.inflate(layout, null);
				((TextView)view.findViewById(R.id.TextView01)).setGravity(Gravity.LEFT);
				((TextView)view.findViewById(R.id.TextView01)).setText("  "+lItem.get(position));
				((TextView)view.findViewById(R.id.TextView01)).setTextSize(20);

				((TextView)view.findViewById(R.id.TextView01)).setOnClickListener(
					new View.OnClickListener() {
						private int pos = selKoumokuNum;
						public void onClick( View v ) 
						{
							// Tapping a record puts the current text back unchanged, moves the
							// cursor to its end and returns to the keypad.
							String old = etExpression.getText().toString();
							etExpression.setText(old);
							etExpression.setSelection(old.length());	// カーソル位置を文字列の最後に移動させる

							dspScrnMain();
						}
					}
				);
			}
			return view;
		}
	}

	private void dspDialogDelRireki()
	{
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle("履歴消去確認");
		alertDialog.setMessage("履歴を消去します。\nよろしいですか？");
		alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			private int pos = delPos;

			@Override
			public void onClick(DialogInterface dialog, int which) {

				// Every saved index is overwritten with an empty string, and the count is then set
				// to 0 and committed before the in-memory list is cleared.
				rirekiMax = save_rirekis.size();
				editor.putInt("rirekiMax", 0);
				for(int i = 0; i < rirekiMax; i++)
				{
					editor.putString("datetime"+i, "");
					editor.putString("kind"+i, "");
					editor.putString("money"+i, "");
					editor.putString("sum_month"+i, "");
					editor.putString("sum_total"+i, "");
				}

				rirekiMax = 0;
				editor.putInt("rirekiMax", rirekiMax);
				editor.commit();
				// After clearing, rirekiMax and save_rirekis are both empty, which the deposit
				// path treats as the first record.
				save_rirekis.clear();
				dspScrnMain();
			}
		});

		alertDialog.setNegativeButton("キャンセル", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
			}
		});
		alertDialog.show();
	}

	/**
	 * ボタンをおしたときの処理を行うメソッドです。     
	 * @param c カーソル位置に挿入する文字列
	 */
	public void pushEvent( String c )
	{
		// Inserts the text at the cursor, so "12" with the cursor at 1 and input "5" becomes
		// "152".
		int pos = etExpression.getSelectionStart(); 
		String old = etExpression.getText().toString();
		String pre = old.substring( 0, pos ); 	// カーソルより前
		String post = old.substring( pos ); 	// カーソル以降
		etExpression.setText( pre + c + post ); 	// カーソル位置に文字列をセット
		// The cursor moves by one, which matches every caller, as each one passes a single
		// character.
		etExpression.setSelection( pos + 1 );	// カーソル位置を挿入文字の後ろに移動させる
	}
	/** 
	 * 画面に空のラベルを表示するメソッドです。     
	 */
	public void br(ViewGroup se)
	{
		TextView textView = new TextView(this);
		textView.setText("");
		textView.setSingleLine();
		se.addView( textView );
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);

		if(menuflg == true) {
			menu.add(0, MENU_RETURN, Menu.NONE, "戻る");
		}
		menu.add(0,2,Menu.NONE,"プライバシーポリシー");
		menu.add(0,3,Menu.NONE,"CheapAlgo Home Page");
		return true;
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// The menu is rebuilt on every opening, so the 戻る item follows the current value of
		// menuflg.
		menu.clear();

		if(menuflg == true) {
			menu.add(0,MENU_RETURN,Menu.NONE,"戻る");
		}
		menu.add(0,2,Menu.NONE,"プライバシーポリシー");
		menu.add(0,3,Menu.NONE,"CheapAlgo Home Page");
		return true;
	}
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = true;

		switch(item.getItemId())
		{
			case MENU_RETURN:
				dspScrnMain();
				break;
			default:
				// Ids 2 and 3 replace the screen with the WebView layout; only id 3 turns on
				// JavaScript, and any other id returns false.
				switch(item.getItemId()) {
				case 2:
					setContentView(R.layout.main);
					WebView wv2 = findViewById(R.id.webview);
					wv2.loadUrl("https://apli.cheapalgo.net/android_appli/ex/privacy_policy.html");
					break;
				case 3:
					setContentView(R.layout.main);
					final WebView wv3 = findViewById(R.id.webview);
					wv3.getSettings().setJavaScriptEnabled(true);
					wv3.loadUrl("https://apli.cheapalgo.net/home/");
					break;
				default:
					result = false;
				}
				break;
		}
		return result;
	}

	private Date getDate(int year, int month, int date, int hourOfDay, int minute, int second)
	{
		Calendar cal = Calendar.getInstance();
		// The month argument is counted from 1 and Calendar counts from 0, so 3 becomes March.
		cal.set(year, month -1, date, hourOfDay, minute, second);
		Date dateObj = cal.getTime();
		dateFormat1.format(dateObj);
		return dateObj;
	}
	//　以下、計算処理
	static int ch = 0;
	static int pos = 0;
	static String oStr = null;
	/**
	 * At the end of the input, ch becomes 0 and pos does not move, so ch is 0 after the parse only
	 * if the whole input was read.
	 */
	static void readCh()
	{
		if(oStr.length()== pos) {
			ch = 0;
			return;
		}
		ch = oStr.charAt(pos);
		pos++;
	}
	/**
	 * Parses terms joined by + and -, from left to right, so "5-2-1" gives 2.
	 */
	static double expression() throws Exception
	{
		double x = term();
		for(; ; ) {
			if(ch == '+') {  
				readCh();
				x += term();
			}
			else if(ch == '-') {  
				readCh();
				x -= term();
			} 
			else {
				return x;
			}
		}
	}
	/**
	 * Parses factors joined by * and /, which binds them tighter than + and -; a divisor of zero
	 * throws.
	 */
	static double term() throws Exception
	{
		double x = factor();
		for(;;) {
			if(ch == '*') {  
				readCh();
				x *= factor();
			}
			else if(ch == '/') {  
				readCh();
				double val = factor();
				if(val== 0) throw new Exception();
				x /= val;
			} 
			else return x;
		}
	}
	/**
	 * A parenthesised expression must end with ')'; anything else goes to number, so "2*(3+4)"
	 * gives 14.
	 */
	static double factor() throws Exception
	{
		if(ch == '(') { 
			readCh();
			double x = expression();
			if(ch != ')') throw new Exception();
			readCh();
			return x;
		}
		return number();
	}
	static double number() throws Exception
	{
		// An optional leading sign is read here, so "1--2" parses as 1 minus -2 and gives 3.
		int sign = '+';
		if(ch == '+'|| ch == '-') {
			sign = ch;
			readCh();
		}
		// A number must start with a digit after any sign, so an empty input or ".5" throws.
		if(!Character.isDigit((char)ch)) throw new Exception();
		double d = ch - '0';
		for(;;) {
			readCh();
			// A digit directly followed by '(' throws, so "2(3)" is an error rather than a
			// product.
			if(ch== '(') throw new Exception();
			if(!Character.isDigit((char)ch)) break;
			d *= 10;
			d += ch - '0';
		}
		// Each digit after the point adds at one tenth of the previous place, so "1.25" builds 1 +
		// 0.2 + 0.05; the sum is then rounded half-up to nine decimal places.
		if(ch== '.') {
			double wk = 1;
			for(;;) {
				readCh();
				if(!Character.isDigit((char)ch)) break;
				wk /= 10;
				d += (ch - '0') * wk;
			}
			d = new BigDecimal(String.valueOf(d)).setScale(9, BigDecimal.ROUND_HALF_UP).doubleValue();
		}
		// A trailing % divides the number by 100, so "50%" gives 0.5 and "200*5%" gives 10.
		if(ch== '%') {
			readCh();
			d /= 100.0;
		}
		return sign == '+' ? d: -d;
	}
	/**
	 * Returns true only for a whole number that fits in int, with an optional sign; "12.5", "1e3"
	 * and "3000000000" give false.
	 */
	public boolean isNumber(String str)
	{
		try
		{
			Integer.parseInt(str);
		}
		catch(NumberFormatException ex)
		{
			return false;
		}
		return true;
	}
}
