/*
 * Robolectric tests that drive MainActivity through its on-screen buttons and check the input
 * text, toasts, dialogs and the records kept in SharedPreferences. Each test starts from a fresh
 * activity built in start(). Helpers locate views by exact label text or by fixed positions in the
 * content view, and every click idles the main looper before assertions run. Saved records are
 * read back through the same preferences file and its numbered keys, and some tests rebuild the
 * activity to check what survives a restart.
 */
package jp.eldeza.apli.intendedpiggybank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	/**
	 * The padding spaces belong to the label, because find compares the whole button text exactly.
	 */
	private static final String SAVE = "  貯 金  ";
	private static final String WITHDRAW = "  出 金  ";

	private MainActivity activity;

	@Before
	public void start()
	{
		// setup() takes the activity through create, start and resume, so its views exist before
		// any test looks them up.
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private View root()
	{
		return activity.findViewById(android.R.id.content);
	}

	/**
	 * Depth-first search that returns the first TextView whose entire text equals label, or null
	 * if none does. A missing label makes click fail with a NullPointerException.
	 */
	private TextView find(View view, String label)
	{
		if(view instanceof TextView && label.equals(((TextView)view).getText().toString())) return (TextView)view;
		if(view instanceof ViewGroup) {
			for(int i = 0; i < ((ViewGroup)view).getChildCount(); i++) {
				TextView found = find(((ViewGroup)view).getChildAt(i), label);
				if(found != null) return found;
			}
		}
		return null;
	}

	private void click(String label)
	{
		find(root(), label).performClick();
		// Runs work posted to the main thread, so toasts, dialogs and screen swaps are in place
		// before the next assertion.
		ShadowLooper.idleMainLooper();
	}

	private void keys(String... labels)
	{
		for(String label : labels) click(label);
	}

	private EditText field()
	{
		ViewGroup content = (ViewGroup)root();
		// Depends on the input screen's layout: first child of content, then its first child, then
		// that view's second child. It only works while the input screen is showing.
		return (EditText)((ViewGroup)((ViewGroup)content.getChildAt(0)).getChildAt(0)).getChildAt(1);
	}

	private void enter(String text)
	{
		field().setText(text);
	}

	private SharedPreferences prefs()
	{
		// The file name and the keys read in the tests must match what MainActivity writes.
		return activity.getSharedPreferences("intendedpiggybank", Context.MODE_PRIVATE);
	}

	private String toast()
	{
		return ShadowToast.getTextOfLatestToast().toString();
	}

	private ListView list()
	{
		// Valid only while the history screen is shown, when the list is the content view's first
		// child.
		return (ListView)((ViewGroup)root()).getChildAt(0);
	}

	private TextView row(int position)
	{
		ListView lv = list();
		// A null convertView makes the adapter build a fresh row, so its text reflects the current
		// data.
		return (TextView)lv.getAdapter().getView(position, null, lv);
	}

	@Test
	public void startShowsMainScreen()
	{
		for(String label : new String[] { "金額：", "←", " １ ", " ９ ", " ０ ", " ＋ ", " － ", " × ", " ÷ ", " ． ", " ％ ",
				SAVE, WITHDRAW, "クリア", "貯金履歴", "履歴消去", "　計　算　", " （ ", " ） " }) {
			assertNotNull(label, find(root(), label));
		}
		assertEquals("", field().getText().toString());
	}

	@Test
	public void keypadInsertsAtCursorBackspacesAndClears()
	{
		keys(" １ ", " ２ ", " ３ ", " ４ ", " ５ ", " ６ ", " ７ ", " ８ ", " ９ ", " ０ ");
		assertEquals("1234567890", field().getText().toString());
		// Cursor after the first digit, so the next keys insert between 1 and 2 rather than
		// appending.
		field().setSelection(1);
		keys(" ＋ ", " － ", " × ", " ÷ ", " ． ", " ％ ", " （ ", " ） ");
		assertEquals("1+-*/.%()234567890", field().getText().toString());
		// Backspace removes the ')' just before the cursor, then 0 is inserted in its place.
		keys("←", " ０ ");
		assertEquals("1+-*/.%(0234567890", field().getText().toString());
		click("クリア");
		assertEquals("", field().getText().toString());
	}

	@Test
	public void calculateKeepsPrecedenceAndParentheses()
	{
		// Traced: (2+3)×3 = 15, 4÷2 = 2, 15−2 = 13, so a left-to-right reading would fail.
		keys(" （ ", " ２ ", " ＋ ", " ３ ", " ） ", " × ", " ３ ", " － ", " ４ ", " ÷ ", " ２ ");
		click("　計　算　");
		assertEquals("13", field().getText().toString());
	}

	@Test
	public void calculateReadsPercentAndDecimalsAndRefusesBadInput()
	{
		// Traced: 5% is 0.05, 200×0.05 = 10, plus 1.25 gives 11.25.
		enter("200*5%+1.25");
		click("　計　算　");
		assertEquals("11.25", field().getText().toString());
		// Each case covers a different fault: a stray close bracket, a number or group right after
		// a group, division by zero, and a trailing operator. The field must keep the bad text.
		for(String bad : new String[] { "1+2)", "(1+2)3", "(1)(2)", "4/0", "4+" }) {
			ShadowToast.reset();
			enter(bad);
			click("　計　算　");
			assertEquals(bad, "入力に誤りがあります", toast());
			assertEquals(bad, field().getText().toString());
		}
	}

	@Test
	public void saveRecordsAmountWithMonthAndRunningTotals()
	{
		keys(" ５ ", " ０ ", " ０ ");
		click(SAVE);
		assertEquals("「貯金」として記録しました", toast());
		keys(" ３ ", " ０ ", " ０ ");
		click(SAVE);
		// rirekiMax is the record count, and per-record keys end in the index, so index 1 is the
		// second save: 500 + 300 = 800.
		assertEquals(2, prefs().getInt("rirekiMax", 0));
		assertEquals("0", prefs().getString("kind1", null));
		assertEquals("300.0", prefs().getString("money1", null));
		assertEquals("800.0", prefs().getString("sum_month1", null));
		assertEquals("800.0", prefs().getString("sum_total1", null));
		assertEquals("", field().getText().toString());
	}

	@Test
	public void withdrawRecordsNegativeAmount()
	{
		enter("1000");
		click(SAVE);
		keys(" ３ ", " ０ ", " ０ ");
		click(WITHDRAW);
		assertEquals("「出金」として記録しました", toast());
		assertEquals("1", prefs().getString("kind1", null));
		// A withdrawal is stored as a negative amount with kind 1, and totals move down: 1000 −
		// 300 = 700.
		assertEquals("-300.0", prefs().getString("money1", null));
		assertEquals("700.0", prefs().getString("sum_month1", null));
		assertEquals("700.0", prefs().getString("sum_total1", null));
	}

	@Test
	public void saveAndWithdrawRefuseEmptyAndNonInteger()
	{
		for(String button : new String[] { SAVE, WITHDRAW }) {
			enter("");
			click(button);
			assertEquals("入力されていません", toast());
			enter("12.5");
			click(button);
			assertEquals("金額ではありません", toast());
		}
		// Neither refused input may create a record.
		assertEquals(0, prefs().getInt("rirekiMax", 0));
	}

	@Test
	public void monthTotalRestartsInNewMonth()
	{
		Calendar earlier = Calendar.getInstance();
		earlier.add(Calendar.MONTH, -1);
		// Seeds a record dated one month back, then rebuilds the activity so it reads this
		// history.
		prefs().edit().putInt("rirekiMax", 1).putString("datetime0", earlier.getTime() + "").putString("kind0", "0")
			.putString("money0", "3000.0").putString("sum_month0", "3000.0").putString("sum_total0", "10000.0").commit();
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		enter("500");
		click(SAVE);
		// The month total restarts at 500 while the overall total continues: 10000 + 500.
		assertEquals("500.0", prefs().getString("sum_month1", null));
		assertEquals("10500.0", prefs().getString("sum_total1", null));
	}

	@Test
	public void historyListsNewestFirstAndReturns()
	{
		enter("500");
		click(SAVE);
		enter("300");
		click(WITHDRAW);
		// Text typed before opening the history must still be there after each way of returning.
		enter("12");
		click("貯金履歴");
		// A header row plus two records, newest first.
		assertEquals(3, list().getAdapter().getCount());
		assertEquals("《金額一覧》", row(0).getText().toString());
		String newest = row(1).getText().toString();
		assertTrue(newest, newest.matches("(?s)  \\d{4}/\\d\\d/\\d\\d\\([月火水木金土日]\\)  \\d\\d:\\d\\d:\\d\\d\n"
			+ "【出金】  金額:-300円\n  今月計:200円\n  通算計:200円"));
		assertTrue(row(2).getText().toString().contains("【貯金】  金額:500円\n  今月計:500円\n  通算計:500円"));

		// Clicking a record row, the header row, or menu item 1 each return to the input screen.
		row(2).performClick();
		assertEquals("12", field().getText().toString());
		click("貯金履歴");
		row(0).performClick();
		assertEquals("12", field().getText().toString());
		click("貯金履歴");
		shadowOf(activity).clickMenuItem(1);
		assertEquals("12", field().getText().toString());
	}

	@Test
	public void clearHistoryAsksThenBlanksRecords()
	{
		enter("500");
		click(SAVE);
		click("履歴消去");
		AlertDialog dialog = (AlertDialog)ShadowDialog.getLatestDialog();
		// Cancelling leaves the record count unchanged.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(1, prefs().getInt("rirekiMax", 0));

		click("履歴消去");
		dialog = (AlertDialog)ShadowDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(0, prefs().getInt("rirekiMax", -1));
		// Clearing sets the count to zero and blanks the stored amount instead of removing the
		// key.
		assertEquals("", prefs().getString("money0", null));
		click("貯金履歴");
		assertEquals("履歴はありません", toast());
	}

	@Test
	public void historyAndClearWithoutRecordsSayNone()
	{
		click("貯金履歴");
		assertEquals("履歴はありません", toast());
		ShadowToast.reset();
		click("履歴消去");
		assertEquals("履歴はありません", toast());
		// With no records, no confirmation dialog is shown.
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void recordsSurviveRestart()
	{
		enter("500");
		click(SAVE);
		// A new activity must load the saved record from preferences.
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		click("貯金履歴");
		assertTrue(row(1).getText().toString().contains("金額:500円"));
		click("《金額一覧》");
		enter("100");
		click(SAVE);
		// The running total carries on from the reloaded record: 500 + 100.
		assertEquals("600.0", prefs().getString("sum_total1", null));
	}

	@Test
	public void menuOffersReturnOnlyOnListAndOpensPages()
	{
		Menu menu = new RoboMenu(activity);
		// Item 1 is added only while the history list is showing.
		activity.onPrepareOptionsMenu(menu);
		assertNull(menu.findItem(1));
		enter("500");
		click(SAVE);
		click("貯金履歴");
		activity.onPrepareOptionsMenu(menu);
		assertEquals("戻る", menu.findItem(1).getTitle().toString());

		// Items 2 and 3 load pages into the web view, checked here by URL pattern only.
		shadowOf(activity).clickMenuItem(2);
		WebView webView = activity.findViewById(R.id.webview);
		assertTrue(shadowOf(webView).getLastLoadedUrl().matches("https://.*/privacy_policy\\.html"));
		shadowOf(activity).clickMenuItem(3);
		webView = activity.findViewById(R.id.webview);
		assertTrue(shadowOf(webView).getLastLoadedUrl().matches("https://.*/home/"));
	}
}
