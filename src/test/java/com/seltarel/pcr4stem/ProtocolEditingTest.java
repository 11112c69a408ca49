/*
 * Exercises the protocol editors and browsers with no unit connected. A save writes the line to
 * the app's Protocols folder and to the public Documents copy; saving the same name again asks
 * before overwriting. Bad names and numbers are refused with a toast, and a field outside its
 * recommended range is kept, but one outside its limits is cleared. The browsers list every file,
 * even an empty or broken one, delete both copies, and open the chosen protocol in the editor of
 * its mode, just as last_protocol does.
 */
package com.seltarel.pcr4stem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;

public class ProtocolEditingTest extends AppTestBase {
	@Test
	public void newCtProtocolIsSavedAndOverwrittenOnlyWhenAsked() throws IOException {
		W4 w4 = newCt((Config) tab("Protocol"));
		fillCt(w4, "Digest A");
		// The first save under a new name needs no confirmation.
		click(w4, R.id.bt_save);
		assertEquals("Protocol saved.", ShadowToast.getTextOfLatestToast());
		assertEquals("Digest A,0,,37,600,4,-1", firstLine(new File(protocols("ConstTprotocols"), "Digest A")));
		assertEquals("Digest A,0,,37,600,4,-1", firstLine(copy("ConstTprotocols/Digest A")));

		fill(w4, R.id.txt_tempr, "42");
		click(w4, R.id.bt_save);
		// Answering No keeps the file as it was; only Yes writes 42.
		answer("Do you want to overwrite Digest A ?", DialogInterface.BUTTON_NEGATIVE);
		assertEquals("Digest A,0,,37,600,4,-1", firstLine(new File(protocols("ConstTprotocols"), "Digest A")));
		click(w4, R.id.bt_save);
		answer("Do you want to overwrite Digest A ?", DialogInterface.BUTTON_POSITIVE);
		assertEquals("Digest A,0,,42,600,4,-1", firstLine(new File(protocols("ConstTprotocols"), "Digest A")));
	}

	@Test
	public void newCtProtocolRefusesABadNameOrNumber() {
		W4 w4 = newCt((Config) tab("Protocol"));
		// A hyphen is not accepted in a name.
		fillCt(w4, "a-b");
		click(w4, R.id.bt_save);
		assertEquals("Please, enter protocol name using English letter and digits only", ShadowToast.getTextOfLatestToast());
		fill(w4, R.id.edit_prot, "ab");
		// 7000 s is rejected as a number, and neither attempt wrote a file.
		fill(w4, R.id.ed_time, "7000");
		click(w4, R.id.bt_save);
		assertEquals("Please, enter valid number in all fields in RED", ShadowToast.getTextOfLatestToast());
		assertEquals(0, protocols("ConstTprotocols").list().length);
	}

	@Test
	public void newPcrProtocolIsSavedAndOverwrittenOnlyWhenAsked() throws IOException {
		W11 w11 = newPcr((Config) tab("Protocol"));
		// the stage screen's default leaves initial denaturation and final extension off
		assertFalse(w11.findViewById(R.id.eid_tmpr).isEnabled());
		assertFalse(w11.findViewById(R.id.efe_time).isEnabled());
		fillPcr(w11, "Amp 1");
		click(w11, R.id.bt_sv_prot);
		assertEquals("Protocol saved.", ShadowToast.getTextOfLatestToast());
		// With those two stages off, the line carries 95,0 for initial denaturation and 72,0 for
		// final extension, around the three cycle pairs.
		assertEquals(AMP, firstLine(new File(protocols("PCRprotocols"), "Amp 1")));
		assertEquals(AMP, firstLine(copy("PCRprotocols/Amp 1")));

		fill(w11, R.id.ecl_num, "25");
		click(w11, R.id.bt_sv_prot);
		answer("Do you want to overwrite Amp 1 ?", DialogInterface.BUTTON_POSITIVE);
		// Only the cycle count changes, from ,30,95 to ,25,95.
		assertEquals(AMP.replace(",30,95", ",25,95"), firstLine(new File(protocols("PCRprotocols"), "Amp 1")));
	}

	@Test
	public void aProtocolThatCanNotBeWrittenIsNotReportedSaved() {
		Config config = tab("Protocol");
		// Removing both folders makes the saves fail, which must show an error rather than the
		// saved toast.
		protocols("ConstTprotocols").delete();
		protocols("PCRprotocols").delete();
		W4 w4 = newCt(config);
		fillCt(w4, "Digest A");
		click(w4, R.id.bt_save);
		assertEquals("Can not save protocol", ShadowToast.getTextOfLatestToast());
		W11 w11 = newPcr(config);
		fillPcr(w11, "Amp 1");
		click(w11, R.id.bt_sv_prot);
		assertEquals("Can not save protocol", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void newPcrProtocolRefusesABadNameOrNumber() {
		W11 w11 = newPcr((Config) tab("Protocol"));
		// An empty name is refused the same way as a bad one.
		fillPcr(w11, "");
		click(w11, R.id.bt_sv_prot);
		assertEquals("Please, enter protocol name using English letter and digits only", ShadowToast.getTextOfLatestToast());
		fill(w11, R.id.ed_prot_name, "Amp 1");
		// A zero anneal time counts as invalid.
		fill(w11, R.id.ea_time, "0");
		click(w11, R.id.bt_sv_prot);
		assertEquals("Please, enter valid number in all fields in RED", ShadowToast.getTextOfLatestToast());
		assertEquals(0, protocols("PCRprotocols").list().length);
	}

	@Test
	public void pcrFieldCheckKeepsAValueOutsideTheRecommendedRangeButClearsOneOutsideTheLimits() {
		W11 w11 = newPcr((Config) tab("Protocol"));
		EditText anneal = (EditText) w11.findViewById(R.id.ea_tmpr);
		// Moving the focus away runs the check. 40 is kept, with a warning that it is below the
		// recommended 45-65; 120 is beyond the 2-99 limits and is cleared.
		anneal.requestFocus();
		anneal.setText("40");
		w11.findViewById(R.id.ecl_num).requestFocus();
		assertEquals("40", anneal.getText().toString());
		assertEquals("Warning:\nRecommended range 45-65.", ShadowToast.getTextOfLatestToast());
		anneal.requestFocus();
		anneal.setText("120");
		w11.findViewById(R.id.ecl_num).requestFocus();
		assertEquals("", anneal.getText().toString());
		assertEquals("Warning:\nOut of range 2-99.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void browsePcrListsDeletesAndEdits() throws IOException {
		write(new File(protocols("PCRprotocols"), "Amp 1"), AMP);
		write(copy("PCRprotocols/Amp 1"), AMP);
		write(new File(protocols("PCRprotocols"), "Amp 2"), "Amp 2,1,35,98,120,94,20,60,20,72,45,72,300,4,-1,");
		Config config = tab("Protocol");
		click(config, R.id.load_pcr_bt);
		BrowsePCR browse = opened(config);
		ListView list = (ListView) browse.findViewById(R.id.lst_pcr);
		assertEquals(2, list.getCount());
		View amp2 = row(list, "Amp 2", R.id.text_name);
		// Amp 2's first pair is shown as the initial denature and the next three as the cycle. The
		// row's date text ends with the total time.
		assertEquals("Initial denature:\n98°C, 120 sec", ((TextView) amp2.findViewById(R.id.text_stage1)).getText().toString());
		assertEquals("Cycles: 35\nDenature: 94°C, 20 sec\nAnneal: 60°C, 20 sec\nExt: 72°C, 45 sec",
				((TextView) amp2.findViewById(R.id.text_stage2)).getText().toString());
		assertTrue(((TextView) amp2.findViewById(R.id.text_date)).getText().toString().endsWith("time=75min"));

		select(list, "Amp 1", R.id.text_name);
		// Deleting removes both the app copy and the Documents copy.
		click(browse, R.id.bt_pcr_del);
		assertEquals(1, list.getCount());
		assertFalse(new File(protocols("PCRprotocols"), "Amp 1").exists());
		assertFalse(copy("PCRprotocols/Amp 1").exists());

		select(list, "Amp 2", R.id.text_name);
		// Edit finishes the browser, and its result goes back to Config, which opens W11 filled
		// from Amp 2. That includes the initial denature and final extension that fillPcr never
		// sets.
		click(browse, R.id.bt_pcr_edit);
		returnTo(config, browse);
		W11 w11 = opened(config);
		assertEquals("Amp 2", text(w11, R.id.ed_prot_name));
		assertEquals("98", text(w11, R.id.eid_tmpr));
		assertEquals("300", text(w11, R.id.efe_time));
	}

	@Test
	public void browseCtListsDeletesAndEdits() throws IOException {
		write(new File(protocols("ConstTprotocols"), "Digest A"), "Digest A,0,EcoRI,37,600,4,-1");
		write(copy("ConstTprotocols/Digest A"), "Digest A,0,EcoRI,37,600,4,-1");
		write(new File(protocols("ConstTprotocols"), "Digest B"), "Digest B,0,,65,900,10,-1");
		Config config = tab("Protocol");
		click(config, R.id.load_ct_bt);
		BrowseCT browse = opened(config);
		ListView list = (ListView) browse.findViewById(R.id.lst_ct);
		assertEquals(2, list.getCount());
		View a = row(list, "Digest A", R.id.ct_name);
		assertEquals("EcoRI", ((TextView) a.findViewById(R.id.ct_enzim)).getText().toString());
		assertTrue(((TextView) a.findViewById(R.id.ct_prot)).getText().toString().contains("37"));

		select(list, "Digest A", R.id.ct_name);
		click(browse, R.id.bt_ct_del);
		assertEquals(1, list.getCount());
		assertFalse(new File(protocols("ConstTprotocols"), "Digest A").exists());
		assertFalse(copy("ConstTprotocols/Digest A").exists());

		select(list, "Digest B", R.id.ct_name);
		click(browse, R.id.bt_ct_edit);
		returnTo(config, browse);
		W4 w4 = opened(config);
		assertEquals("Digest B", text(w4, R.id.edit_prot));
		assertEquals("65", text(w4, R.id.txt_tempr));
		assertEquals("900", text(w4, R.id.ed_time));
		assertEquals("10", text(w4, R.id.ed_fi));
	}

	@Test
	public void browsersListEmptyAndBrokenFilesAndTheEditorsOpenThemEmpty() throws IOException {
		write(new File(protocols("PCRprotocols"), "Amp 1"), AMP);
		write(new File(protocols("PCRprotocols"), "Empty"));
		write(new File(protocols("PCRprotocols"), "Short"), "Short,1,30,95");
		write(new File(protocols("PCRprotocols"), "Text"), "Text,1,thirty");
		write(new File(protocols("ConstTprotocols"), "Empty"));
		write(new File(protocols("ConstTprotocols"), "Short"), "Short,0,,37");
		Config config = tab("Protocol");
		click(config, R.id.load_pcr_bt);
		BrowsePCR pcr = opened(config);
		ListView list = (ListView) pcr.findViewById(R.id.lst_pcr);
		// All four files are listed, even the empty, short and non-numeric ones.
		assertEquals(4, list.getCount());
		select(list, "Short", R.id.text_name);
		click(pcr, R.id.bt_pcr_edit);
		returnTo(config, pcr);
		W11 w11 = opened(config);
		// A line too short to parse opens the editor blank rather than partly filled.
		assertEquals("", text(w11, R.id.ed_prot_name));

		click(config, R.id.load_ct_bt);
		BrowseCT ct = opened(config);
		list = (ListView) ct.findViewById(R.id.lst_ct);
		// Both constant-temperature files are listed, the empty one and the short one.
		assertEquals(2, list.getCount());
		// the empty file's row has no name
		select(list, "", R.id.ct_name);
		click(ct, R.id.bt_ct_edit);
		returnTo(config, ct);
		W4 w4 = opened(config);
		// The empty file also opens the editor blank.
		assertEquals("", text(w4, R.id.edit_prot));
	}

	@Test
	public void lastProtocolOpensTheEditorOfItsMode() throws IOException {
		Config config = tab("Protocol");
		// protocols("") is the Protocols folder itself, where last_protocol sits beside the two
		// protocol folders.
		write(new File(protocols(""), "last_protocol"), AMP);
		// Field 1 of the line decides which editor opens: mode 1 opens W11 and mode 0 opens W4.
		click(config, R.id.last_bt);
		W11 w11 = opened(config);
		assertEquals("Amp 1", text(w11, R.id.ed_prot_name));
		assertEquals("30", text(w11, R.id.ecl_num));

		write(new File(protocols(""), "last_protocol"), "Digest B,0,,65,900,10,-1");
		click(config, R.id.last_bt);
		W4 w4 = opened(config);
		assertEquals("Digest B", text(w4, R.id.edit_prot));
		assertEquals("65", text(w4, R.id.txt_tempr));
	}
}
