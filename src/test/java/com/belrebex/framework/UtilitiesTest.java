package com.belrebex.framework;

import android.graphics.Typeface;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;

import com.belrebex.framework.Utilities.Files;
import com.belrebex.framework.Utilities.VariantData;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Job 25: the utilities the other jobs rest on. */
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

		// Without a base folder entries carry the file name alone; nothing to zip writes nothing.
		File flat = new File(tmp.getRoot(), "flat.zip");
		assertTrue(Files.zipFiles(flat, new String[] { b.getPath() }, null, null, null));
		try (ZipFile zipped = new ZipFile(flat)) {
			assertEquals("b.txt", zipped.entries().nextElement().getName());
		}
		assertNull(Files.getZipComment(flat));
		assertFalse(Files.zipFiles(new File(tmp.getRoot(), "none.zip"), new String[0], null, null, null));
		assertFalse(new File(tmp.getRoot(), "none.zip").exists());
		assertEquals("", Files.getZipComment(b));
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
		assertEquals(3, Files.listFilesRecursive(logs, true, null).length);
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

	private static VariantData variant(int type, int i, double f, String s) {
		VariantData data = new VariantData(type);
		data.mInt = i;
		data.mFloat = f;
		data.mString = s;
		return data;
	}

	@Test
	public void variantDataConvertsBetweenItsTypes() {
		VariantData half = variant(VariantData.TYPE_FLOAT, 0, 2.5, null);
		assertEquals(3, half.getInteger());
		assertEquals(-2, variant(VariantData.TYPE_FLOAT, 0, -2.5, null).getInteger());
		assertTrue(half.getBoolean());
		assertFalse(variant(VariantData.TYPE_INTEGER, 0, 0, null).getBoolean());
		assertEquals(7.0, variant(VariantData.TYPE_INTEGER, 7, 0, null).getFloat(), 0);
		assertNull(half.getString());
		VariantData text = variant(VariantData.TYPE_STRING, 0, 0, "1.5");
		assertEquals(1.5, text.getFloat(), 0);
		assertFalse(text.getBoolean());
		assertEquals(0, text.getInteger());
		assertNull(text.getBinary());
		assertEquals("2.5 (F)", half.toString());
		assertFalse(new VariantData(VariantData.TYPE_UNKNOWN).isValid());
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
}
