package com.belrebex.framework;

import android.content.Context;
import android.graphics.Typeface;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.belrebex.framework.Utilities.Files;
import com.belrebex.framework.Utilities.VariantData;
import com.belrebex.framework.layoutComponents.ButtonBarLayout;
import com.belrebex.framework.layoutComponents.StaticGridView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Utilities the rest of the framework relies on, the button bar and the switch grid. */
@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {
	@Rule
	public final TemporaryFolder tmp = new TemporaryFolder();

	private File file(File dir, String name, String text) {
		File file = new File(dir, name);
		file.getParentFile().mkdirs();
		Files.writeString(file, text);
		return file;
	}

	@Test
	public void zipCarriesItsHashAndUnzipKeepsEntriesInsideTheFolder() throws Exception {
		File save = tmp.newFolder("save");
		file(save, "a.txt", "alpha");
		File b = file(save, "sub/b.txt", "beta");
		File zip = new File(tmp.getRoot(), "save.zip");
		assertTrue(Files.zipFiles(zip, new String[] { "a.txt", "sub/b.txt", "gone.txt" }, save, "v2", MessageDigest.getInstance("SHA-1")));
		String hash = String.format("%040x", new BigInteger(1, MessageDigest.getInstance("SHA-1").digest("alphabeta".getBytes())));
		assertEquals(hash + "\n\n\nv2", Files.getZipComment(zip));
		File out = new File(tmp.getRoot(), "out");
		assertTrue(Files.unzip(zip, out));
		assertEquals("beta", Files.readText(new File(out, "sub/b.txt")));
		assertArrayEquals(new String[] { "a.txt", "sub" }, sorted(out.list()));

		File hostile = new File(tmp.getRoot(), "hostile.zip");
		try (ZipOutputStream stream = new ZipOutputStream(new FileOutputStream(hostile))) {
			stream.putNextEntry(new ZipEntry("../escaped.txt"));
			stream.write('x');
			stream.putNextEntry(new ZipEntry("ok.txt"));
			stream.write('y');
		}
		assertTrue(Files.unzip(hostile, out));
		assertFalse(new File(tmp.getRoot(), "escaped.txt").exists());
		assertEquals("y", Files.readText(new File(out, "ok.txt")));

		// Nothing to zip writes nothing; a file that is no zip has an empty comment.
		assertFalse(Files.zipFiles(new File(tmp.getRoot(), "none.zip"), new String[0], null, null, null));
		assertFalse(new File(tmp.getRoot(), "none.zip").exists());
		assertEquals("", Files.getZipComment(b));
	}

	@Test
	public void zipFilesClosesEveryInputFile() throws Exception {
		File a = file(tmp.getRoot(), "a.txt", "alpha");
		assertTrue(Files.zipFiles(new File(tmp.getRoot(), "a.zip"), new String[] { a.getPath() }, null, null, null));
		for (File fd : new File("/proc/self/fd").listFiles()) {
			assertNotEquals(a.getCanonicalPath(), fd.getCanonicalPath());
		}
	}

	private static String[] sorted(String[] names) {
		Arrays.sort(names);
		return names;
	}

	@Test
	public void listingSkipsHiddenAndFilteredFoldersAndTempFilesKeepTheLatest() throws Exception {
		File logs = tmp.newFolder("logs");
		file(logs, "top.txt", "1");
		file(logs, "a/b/deep.txt", "2");
		file(logs, ".hidden", "3");
		file(logs, "skip/x.txt", "4");
		assertArrayEquals(new String[] { "a/b/deep.txt", "top.txt" }, sorted(Files.listFilesRecursive(logs, false, f -> !f.getName().equals("skip"))));
		assertTrue(Files.listFilesRecursive(logs, true, null)[0].startsWith(logs.getAbsolutePath() + "/"));
		assertNull(Files.listFilesRecursive(tmp.newFolder("empty"), false, null));

		File mail = tmp.newFolder("mail");
		for (int i = 1; i <= 4; i++) {
			file(mail, "att_" + i + ".zip", "").setLastModified(i * 100000L);
		}
		file(mail, "notes.txt", "").setLastModified(1000L);
		File made = Files.createTempFileKeepingLatest("att_", ".zip", mail, 3);
		assertArrayEquals(sorted(new String[] { "att_3.zip", "att_4.zip", made.getName(), "notes.txt" }), sorted(mail.list()));
		Files.createTempFileKeepingLatest("att_", ".zip", mail, 0);
		assertEquals(5, mail.list().length);
	}

	private static VariantData variant(int type, double f, String s) {
		VariantData data = new VariantData(type);
		data.mFloat = f;
		data.mString = s;
		return data;
	}

	@Test
	public void variantDataConvertsBetweenItsTypes() {
		VariantData half = variant(VariantData.TYPE_FLOAT, 2.5, null);
		assertEquals(3, half.getInteger());
		assertEquals(-2, variant(VariantData.TYPE_FLOAT, -2.5, null).getInteger());
		assertTrue(half.getBoolean());
		VariantData text = variant(VariantData.TYPE_STRING, 0, "1.5");
		assertEquals(1.5, text.getFloat(), 0);
		assertFalse(text.getBoolean());
		assertEquals(0, text.getInteger());
		assertNull(half.getString());
	}

	@Test
	public void inputFilterKeepsSpansAndTextHelpersFollowTheirRules() {
		SpannableString typed = new SpannableString("xxab\uD83D\uDE00");
		typed.setSpan(new StyleSpan(Typeface.BOLD), 2, 6, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		Utilities.CaseFilteringInputFilter caps = new Utilities.CaseFilteringInputFilter(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
		Spanned filtered = (Spanned) caps.filter(typed, 2, 6, new SpannableString(""), 0, 0);
		assertEquals("AB__", filtered.toString());
		StyleSpan bold = filtered.getSpans(0, 4, StyleSpan.class)[0];
		assertEquals("0-4", filtered.getSpanStart(bold) + "-" + filtered.getSpanEnd(bold));
		Utilities.CaseFilteringInputFilter plain = new Utilities.CaseFilteringInputFilter(InputType.TYPE_CLASS_TEXT);
		assertNull(plain.filter("ab", 0, 2, new SpannableString(""), 0, 0));
		assertEquals("a__", plain.filter("a\uD83D\uDE00", 0, 3, new SpannableString(""), 0, 0).toString());

		assertTrue(Utilities.isInteger("-12"));
		assertTrue(Utilities.isInteger("99999999999"));
		assertFalse(Utilities.isInteger("+5") || Utilities.isInteger("") || Utilities.isInteger("1.0"));
		assertEquals("Hi\nyou & me", Utilities.htmlToText("<b>Hi</b>\nyou &amp; me"));
	}

	private final Context context = RuntimeEnvironment.getApplication();

	private View box(int width, int height) {
		FrameLayout box = new FrameLayout(context);
		box.setMinimumWidth(width);
		box.setMinimumHeight(height);
		return box;
	}

	@Test
	public void buttonBarStacksWhenNarrowAndUnstacksWhenWide() {
		ButtonBarLayout bar = new ButtonBarLayout(context, null);
		for (int i = 0; i < 4; i++) {
			bar.addView(box(100, 40), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		bar.getChildAt(3).setVisibility(View.GONE);
		int height = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		bar.measure(MeasureSpec.makeMeasureSpec(250, MeasureSpec.EXACTLY), height);
		assertEquals(LinearLayout.VERTICAL, bar.getOrientation());
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, bar.getChildAt(0).getLayoutParams().width);
		bar.measure(MeasureSpec.makeMeasureSpec(350, MeasureSpec.EXACTLY), height);
		assertEquals(LinearLayout.HORIZONTAL, bar.getOrientation());
		assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, bar.getChildAt(0).getLayoutParams().width);
	}

	@Test
	public void gridSizesColumnsToItsWidestItemAndGrowsToAllRows() {
		StaticGridView grid = new StaticGridView(context);
		grid.setNumColumns(GridView.AUTO_FIT);
		grid.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		grid.setAdapter(new ArrayAdapter<String>(context, 0, new String[] { "a", "b", "c", "d", "e" }) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				return box(position == 2 ? 100 : 60, 50);
			}
		});
		grid.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(60, MeasureSpec.AT_MOST));
		assertEquals(100, grid.getColumnWidth());
		assertEquals(4, grid.getNumColumns());
		assertEquals(100, grid.getLayoutParams().height);
	}

	@Test
	public void gridWithoutAdapterYetMeasuresEmpty() {
		StaticGridView grid = new StaticGridView(context);
		grid.setNumColumns(GridView.AUTO_FIT);
		grid.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		grid.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(60, MeasureSpec.AT_MOST));
		assertEquals(grid.getMeasuredHeight(), grid.getLayoutParams().height);
	}
}
