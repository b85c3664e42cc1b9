/*
 * Tests rules that live outside any single screen: sign-up validation in TextUtil, the marker key
 * format, the all-or-some choice list on the filter screen, when AutoListView asks for more rows,
 * and the session cookie HttpUtil keeps. Most tests call these helpers directly rather than
 * through a screen.
 */
package cisl.ma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.AbsListView;
import android.widget.ListView;

import cisl.ma.activity.FilterActivity;
import cisl.ma.adapter.ListViewAdapter;
import cisl.ma.util.AutoListView;
import cisl.ma.util.HttpUtil;
import cisl.ma.util.TextUtil;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class RulesTest extends AppCase {

	@Test
	public void signUpValidationReportsTheFirstProblem() {
		// validationTest checks the phone, then matching passwords, then the password format, then
		// the nickname, then the help choice. Each line breaks only the next rule, and when every
		// rule holds it returns pass.
		assertEquals("不是正确的手机号!", TextUtil.validationTest("a", "b", "12345678901", "", ""));
		assertEquals("两次输入的密码不一致！", TextUtil.validationTest("abc123", "abc124", "13800000001", "", ""));
		// A phone number with the 86 prefix passes the phone check, so the password format is what
		// fails here.
		assertEquals("密码应由6-16位的英文、数字组成!", TextUtil.validationTest("abc", "abc", "8613800000001", "", ""));
		assertEquals("昵称应由2-6位中英文、数字、下划线组成!", TextUtil.validationTest("abc123", "abc123", "13800000001", "小", ""));
		assertEquals("请选择帮助内容!", TextUtil.validationTest("abc123", "abc123", "13800000001", "小明_1", ""));
		assertEquals("pass", TextUtil.validationTest("abc123", "abc123", "13800000001", "小明_1", "1,3"));
		// validationPassword refuses an underscore, and its message ends with a full-width
		// exclamation mark, unlike validationTest's.
		assertEquals("密码应由6-16位的英文、数字组成！", TextUtil.validationPassword("abc_12", "abc_12"));
	}

	@Test
	public void markerKeysGiveTheMissionItsOwnerAndDistance() {
		// A marker key holds the mission id, the owner id after the colon and the distance after
		// the dash: 12, 3 and 456.78.
		String key = "12:3-456.78";
		assertEquals(12, TextUtil.getMissionID(key));
		assertTrue(TextUtil.judgeSame(key, 3));
		// The whole owner id is compared, so 31 does not match 3.
		assertFalse(TextUtil.judgeSame(key, 31));
		// The distance is rounded to one decimal: 456.78 becomes 456.8.
		assertEquals("456.8", TextUtil.getMissionDistance(key));
	}

	@Test
	public void choosingAllClearsTheOtherChoicesAndAnyOtherClearsAll() {
		FilterActivity f = start(FilterActivity.class);
		waitFor(() -> {
			f.findViewById(R.id.missionType).performClick();
			return ((ListView) dialog().findViewById(R.id.listview)).getCount() == 6;
		});
		ListView choices = (ListView) dialog().findViewById(R.id.listview);
		HashMap<Integer, Boolean> chosen = ((ListViewAdapter) choices.getAdapter()).getIsSelected();
		// Item 0 is the all choice, and it starts selected.
		assertTrue(chosen.get(0));
		// Picking 2, 3, 3 and 4 clears all. Item 3, picked twice, toggles back off, leaving 2 and
		// 4.
		for (int item : new int[] { 2, 3, 3, 4 }) {
			choices.performItemClick(null, item, item);
		}
		chosen = ((ListViewAdapter) choices.getAdapter()).getIsSelected();
		assertEquals(Arrays.asList(false, false, true, false, true, false), new ArrayList<>(chosen.values()));
		// Choosing all again clears every other choice.
		choices.performItemClick(null, 0, 0);
		chosen = ((ListViewAdapter) choices.getAdapter()).getIsSelected();
		assertEquals(Arrays.asList(true, false, false, false, false, false), new ArrayList<>(chosen.values()));
	}

	@Test
	public void listLoadsMoreOnlyAfterAFullPage() {
		AutoListView list = new AutoListView(RuntimeEnvironment.getApplication(), null);
		int[] loads = { 0 };
		list.setOnLoadListener(() -> loads[0]++);
		// Page size 3 with a result of 2 means the last page was short, so reaching the end loads
		// nothing.
		list.setPageSize(3);
		list.setResultSize(2);
		list.onScroll(list, 0, 4, 4);
		list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		assertEquals(0, loads[0]);
		// A full result of 3 allows one load. A second idle event while that load runs doesn't
		// start another.
		list.setResultSize(3);
		list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		assertEquals(1, loads[0]);
		// onLoadComplete allows the next load.
		list.onLoadComplete();
		list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		assertEquals(2, loads[0]);
		// Setting the result size again also ends the pending load, so a third load starts without
		// onLoadComplete.
		list.setResultSize(0);
		list.setResultSize(3);
		list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		assertEquals(3, loads[0]);
		int[] refreshes = { 0 };
		list.setOnRefreshListener(() -> refreshes[0]++);
		// A refresh runs whatever the result size, even 0.
		pull(list);
		list.setResultSize(0);
		pull(list);
		assertEquals(2, refreshes[0]);
	}

	@Test
	public void theLoginCookieGoesWithLaterCalls() throws Exception {
		List<String> cookies = new ArrayList<>();
		// The local server listens on a free port and records each request's path and Cookie
		// header. It sets a cookie from the path after its first five characters: /C/u/login gives
		// SID=login.
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", ex -> {
			cookies.add(ex.getRequestURI().getPath() + " " + ex.getRequestHeaders().getFirst("Cookie"));
			ex.getResponseHeaders().add("Set-Cookie", "SID=" + ex.getRequestURI().getPath().substring(5) + "; Path=/");
			ex.sendResponseHeaders(200, 2);
			ex.getResponseBody().write("{}".getBytes());
			ex.close();
		});
		http.start();
		// The property routes every call to the local server under /C, whatever host the URL
		// names, keeping the path after the context.
		System.setProperty("cisl.ma.server", "http://127.0.0.1:" + http.getAddress().getPort() + "/C");
		List<NameValuePair> none = new ArrayList<>();
		// The login call isn't flagged and sends no cookie. The flagged calls after it send
		// login's SID, not the SID that find's response set.
		HttpUtil.post("http://203.0.113.10:8080/MICRO_AID/u/login", none, false);
		HttpUtil.post("http://203.0.113.1:8080/MICRO_AID/u/find", none, true);
		HttpUtil.post("http://203.0.113.1:8080/MICRO_AID/u/list", none, true);
		http.stop(0);
		assertEquals(Arrays.asList("/C/u/login null", "/C/u/find SID=login", "/C/u/list SID=login"), cookies);
	}
}
