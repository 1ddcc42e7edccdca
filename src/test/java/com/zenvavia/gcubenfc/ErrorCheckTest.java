/*
 * Checks the error-check flow under Robolectric: the main menu opens ErrorCheckTagActivity, and a
 * tap there reads the printer's pages 0-2. A raised flag with a known error word is acknowledged
 * on page 0 and opens ErrorCheckActivity with matching texts. printer builds those three pages,
 * and tapOnTagScreen and openedErrorScreen follow one tap through both screens. ErrorWord is
 * static on the tag screen and outlives a test, so setUp zeroes it before each one.
 */
package com.zenvavia.gcubenfc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import nfcstub.StandInTag;

/** Error check: the printer's service flag and error word on pages 0-2 of its tag. */
@RunWith(RobolectricTestRunner.class)
public class ErrorCheckTest extends AppTest {
    /**
     * Four characters like each of WORDS, so it fills the same 8 bytes; the tag screen answers it
     * with a feed-button message instead of an error screen.
     */
    private static final String SAMPLE_PRINT = "샘플인쇄";
    private static final String[] WORDS = {"커버열림", "엘이디無", "커터에러", "거의없음", "오버히트", "종이없음"};
    /**
     * Row i holds the message, step 1 and step 2 texts expected for WORDS[i].
     */
    private static final int[][] TEXTS = {
            {R.string.Text_Cover_Open, R.string.Step1_Cover_Open, R.string.Step2_Cover_Open},
            {R.string.Text_LED_Error, R.string.Step1_LED_Error, R.string.Step2_LED_Error},
            {R.string.Text_Cutter_Error, R.string.Step1_Cutter_Error, R.string.Step2_Cutter_Error},
            {R.string.Text_Paper_Near, R.string.Step1_Paper_Near, R.string.Step2_Paper_Near},
            {R.string.Text_Over_Heat, R.string.Step1_Over_Heat, R.string.Step2_Over_Heat},
            {R.string.Text_Paper_Empty, R.string.Step1_Paper_Empty, R.string.Step2_Paper_Empty}};
    /** Page 0 after the app acknowledged a raised flag at power-on count 7. */
    private static final byte[] ACKNOWLEDGED = {0, 3, 0, 0, 0, 0, 0, 0, 0x59, 7, 0x59, 7};

    @Before
    public void setUp() {
        nfc(true);
        Arrays.fill(ErrorCheckTagActivity.ErrorWord, (byte) 0);
    }

    /**
     * The printer's side at power-on count 7 (byte 129): a raised hardware flag in bytes 8-11 of
     * page 0 (markers Y/N, counters 3/4), or one acknowledged at count 7; the error word at 128.
     */
    static StandInTag printer(boolean raised, String word) {
        // 192 bytes span pages 0-2 of 64 bytes each, so byte 129 is byte 1 of page 2.
        byte[] memory = new byte[192];
        memory[1] = 1;
        // Raised reads Y, 3, N, 4, with the second counter one ahead; acknowledged reads Y, 7, Y,
        // 7, both counters at the power-on count, as in ACKNOWLEDGED.
        memory[8] = 0x59;
        memory[9] = (byte) (raised ? 3 : 7);
        memory[10] = (byte) (raised ? 0x4E : 0x59);
        memory[11] = (byte) (raised ? 4 : 7);
        memory[129] = 7;
        if (word != null) {
            // Only the first 8 bytes of the UTF-16LE encoding are copied, that is four characters.
            memory[128] = (byte) 0xB1;
            System.arraycopy(word.getBytes(StandardCharsets.UTF_16LE), 0, memory, 132, 8);
        }
        StandInTag printer = StandInTag.printer();
        printer.setPages(0, memory);
        return printer;
    }

    static Intent next(Activity screen) {
        return shadowOf(screen).getNextStartedActivity();
    }

    /** Opens a screen through the main menu entry, as the user does. */
    static <T extends Activity> ActivityController<T> fromMain(int entry, Class<T> screen) {
        return open(mainMenu(), entry, screen);
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static ErrorCheckTagActivity tapOnTagScreen(StandInTag printer) {
        ActivityController<ErrorCheckTagActivity> screen = fromMain(R.id.ib_mainmenu02, ErrorCheckTagActivity.class);
        tap(screen, printer.tag());
        return screen.get();
    }

    private static ErrorCheckActivity openedErrorScreen(ErrorCheckTagActivity tagScreen, StandInTag printer) {
        // Fails unless the tag screen started ErrorCheckActivity with the same Tag object and
        // finished itself.
        Intent intent = next(tagScreen);
        assertEquals(ErrorCheckActivity.class.getName(), intent.getComponent().getClassName());
        assertSame(printer.tag(), intent.getParcelableExtra(NfcAdapter.EXTRA_TAG));
        assertTrue(tagScreen.isFinishing());
        return Robolectric.buildActivity(ErrorCheckActivity.class, intent).setup().get();
    }

    @Test
    public void printerWithoutErrorSaysSoAndStopsListening() {
        ActivityController<ErrorCheckTagActivity> screen = fromMain(R.id.tv_mainmenu02, ErrorCheckTagActivity.class);
        tap(screen, printer(false, null).tag());
        assertEquals(app().getString(R.string.Text_no_error), text(screen.get(), R.id.textViewMessage));

        // After a result the screen ignores taps: a raised flag now starts nothing and the message
        // stays.
        tap(screen, printer(true, WORDS[0]).tag());
        assertNull(next(screen.get()));
        assertEquals(app().getString(R.string.Text_no_error), text(screen.get(), R.id.textViewMessage));
    }

    @Test
    public void errorWordIsAcknowledgedAndExplained() {
        for (int i = 0; i < WORDS.length; i++) {
            // A fresh printer on each pass, since acknowledging rewrites its page 0.
            StandInTag printer = printer(true, WORDS[i]);
            ErrorCheckActivity errorScreen = openedErrorScreen(tapOnTagScreen(printer), printer);

            // Only the first 12 bytes are compared, as bytes 8-11 go from Y, 3, N, 4 to Y, 7, Y,
            // 7.
            assertArrayEquals(WORDS[i], ACKNOWLEDGED, Arrays.copyOf(printer.page(0), 12));
            assertEquals(app().getString(TEXTS[i][0]), text(errorScreen, R.id.textViewMessage));
            assertEquals(app().getString(TEXTS[i][1]), text(errorScreen, R.id.tv_step1box));
            assertEquals(app().getString(TEXTS[i][2]), text(errorScreen, R.id.tv_step2box));
        }
    }

    @Test
    public void samplePrintAsksForTheFeedButton() {
        ErrorCheckTagActivity screen = tapOnTagScreen(printer(true, SAMPLE_PRINT));
        assertNull(next(screen));
        assertEquals(app().getString(R.string.Text_press_feedbutton), text(screen, R.id.textViewMessage));
    }

    @Test
    public void errorScreenImageReturnsToTheTagScreen() {
        StandInTag printer = printer(true, WORDS[0]);
        ErrorCheckActivity errorScreen = Robolectric.buildActivity(ErrorCheckActivity.class,
                tapIntent(printer.tag())).setup().get();
        errorScreen.findViewById(R.id.imageView_main).performClick();

        Intent intent = next(errorScreen);
        assertEquals(ErrorCheckTagActivity.class.getName(), intent.getComponent().getClassName());
        // Exactly these two flags, so the tag screen already in the stack is brought back to the
        // top.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, intent.getFlags());
        assertSame(printer.tag(), intent.getParcelableExtra(NfcAdapter.EXTRA_TAG));
        assertTrue(errorScreen.isFinishing());
    }

    /** Once acknowledged, the error shows again on every tap until the printer's power-on count moves on. */
    @Test
    public void acknowledgedErrorStaysUntilThePrinterIsSwitchedOffAndOn() {
        StandInTag printer = printer(true, WORDS[4]);
        openedErrorScreen(tapOnTagScreen(printer), printer);

        // A second tap on a page 0 already acknowledged at count 7 still opens the error screen
        // and leaves page 0 unchanged.
        ErrorCheckActivity again = openedErrorScreen(tapOnTagScreen(printer), printer);
        assertArrayEquals(ACKNOWLEDGED, Arrays.copyOf(printer.page(0), 12));
        assertEquals(app().getString(TEXTS[4][0]), text(again, R.id.textViewMessage));

        byte[] page2 = printer.page(2);
        // The power-on count at byte 129 moves from 7 to 8, so the acknowledged counters no longer
        // match it; the tap reports no error and the stored error word is all zero.
        page2[1] = 8;
        printer.setPages(2, page2);
        ErrorCheckTagActivity screen = tapOnTagScreen(printer);
        assertNull(next(screen));
        assertEquals(app().getString(R.string.Text_no_error), text(screen, R.id.textViewMessage));
        assertArrayEquals(new byte[8], ErrorCheckTagActivity.GetErrorWord());
    }

    @Test
    public void imageRearmsTheTagScreenAfterAResult() {
        ActivityController<ErrorCheckTagActivity> screen = fromMain(R.id.ib_mainmenu02, ErrorCheckTagActivity.class);
        tap(screen, printer(true, SAMPLE_PRINT).tag());
        // The image resets the message to the tagging prompt and lets the screen take the next
        // tap.
        screen.get().findViewById(R.id.imageView_main).performClick();
        assertEquals(app().getString(R.string.Text_TaggingToGiantPro), text(screen.get(), R.id.textViewMessage));

        StandInTag printer = printer(true, WORDS[2]);
        tap(screen, printer.tag());
        assertEquals(app().getString(TEXTS[2][0]),
                text(openedErrorScreen(screen.get(), printer), R.id.textViewMessage));
    }
}
