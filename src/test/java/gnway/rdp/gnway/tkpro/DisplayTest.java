package gnway.rdp.gnway.tkpro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.widget.*;

import com.lanlero.Utils.GNSharedPreferences;
import com.lanlero.presentation.*;
import com.welnenia.freerdpcore.presentation.BookmarkActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Display settings: resolution and orientation pickers. */
@RunWith(RobolectricTestRunner.class)
public class DisplayTest {
	@After
	public void resetStatics() {
		AppSupport.forgetOrientation();
	}

	private GNDisplayActivity display;

	/** Taps a display row and builds the picker it starts. */
	private <T extends Activity> T openPicker(int row) throws Exception {
		display.findViewById(row).performClick();
		return AppSupport.openNext(display);
	}

	private void back() {
		Intent request = shadowOf(display).getNextStartedActivityForResult().intent;
		shadowOf(display).receiveResult(request, Activity.RESULT_CANCELED, null);
	}

	private String shown(int id) {
		return ((TextView) display.findViewById(id)).getText().toString();
	}

	private static RadioButton preset(Activity res, String text) {
		RadioGroup group = res.findViewById(R.id.resolution_group);
		for (int i = 0; i < group.getChildCount(); i++) {
			RadioButton b = (RadioButton) group.getChildAt(i);
			if (b.getText().toString().equals(text)) {
				return b;
			}
		}
		throw new AssertionError(text);
	}

	@Test
	public void chosenResolutionAndOrientationAreStoredShownAndApplied() throws Exception {
		display = Robolectric.buildActivity(GNDisplayActivity.class).setup().get();
		assertEquals(display.getString(R.string.autosize), shown(R.id.display_resolution_optionText));

		GNResolutionActivity res = openPicker(R.id.display_resolution);
		res.findViewById(R.id.customsize).performClick();
		assertEquals(View.VISIBLE, res.findViewById(R.id.customsize_value).getVisibility());
		((EditText) res.findViewById(R.id.customsize_x)).setText("1024");
		((EditText) res.findViewById(R.id.customsize_y)).setText("600");
		res.findViewById(R.id.left_button).performClick();
		assertEquals("customsize=1024x600", GNSharedPreferences.getResolutionData(res));
		back();
		assertEquals("1024x600", shown(R.id.display_resolution_optionText));

		GNOrientationActivity orientation = openPicker(R.id.display_direction);
		orientation.findViewById(R.id.orientation_radioBtn_horizontal).performClick();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, GNSharedPreferences.getOrientation());
		back();
		assertEquals(display.getString(R.string.landscape), shown(R.id.display_direction_optionText));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, display.getRequestedOrientation());
		GNSetActivity next = Robolectric.buildActivity(GNSetActivity.class).setup().get();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, next.getRequestedOrientation());
		BookmarkActivity form = Robolectric.buildActivity(BookmarkActivity.class).setup().get();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, form.getRequestedOrientation());
		form.onBackPressed();
	}

	@Test
	public void resolutionPickerRestoresStoredChoiceAndStoresPresetsAndAuto() throws Exception {
		GNSharedPreferences.setResolutionData(RuntimeEnvironment.getApplication(), null, "customsize=800x480");
		display = Robolectric.buildActivity(GNDisplayActivity.class).setup().get();
		GNResolutionActivity res = openPicker(R.id.display_resolution);
		assertTrue(((RadioButton) res.findViewById(R.id.customsize)).isChecked());
		assertEquals("800", ((EditText) res.findViewById(R.id.customsize_x)).getText().toString());
		assertEquals("480", ((EditText) res.findViewById(R.id.customsize_y)).getText().toString());

		preset(res, "1280x720").performClick();
		assertEquals(View.GONE, res.findViewById(R.id.customsize_value).getVisibility());
		res.onBackPressed();
		assertEquals("1280x720", GNSharedPreferences.getResolutionData(res));
		back();
		assertEquals("1280x720", shown(R.id.display_resolution_optionText));
		res = openPicker(R.id.display_resolution);
		assertTrue(preset(res, "1280x720").isChecked());

		res.findViewById(R.id.autosize).performClick();
		res.onBackPressed();
		back();
		assertEquals("auto", GNSharedPreferences.getResolutionData(res));
		assertEquals(display.getString(R.string.autosize), shown(R.id.display_resolution_optionText));
	}

	@Test
	public void orientationChoiceSurvivesRestartAndAutoFreesRotation() throws Exception {
		display = Robolectric.buildActivity(GNDisplayActivity.class).setup().get();
		GNOrientationActivity picker = openPicker(R.id.display_direction);
		assertTrue(((RadioButton) picker.findViewById(R.id.orientation_radioBtn_auto)).isChecked());
		picker.findViewById(R.id.orientation_radioBtn_vertical).performClick();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, picker.getRequestedOrientation());

		resetStatics(); // a new process: the splash loads the stored choice
		GNStartActivity start = Robolectric.buildActivity(GNStartActivity.class).setup().get();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, start.getRequestedOrientation());
		display = Robolectric.buildActivity(GNDisplayActivity.class).setup().get();
		assertEquals(display.getString(R.string.portrait), shown(R.id.display_direction_optionText));
		picker = openPicker(R.id.display_direction);
		assertTrue(((RadioButton) picker.findViewById(R.id.orientation_radioBtn_vertical)).isChecked());

		picker.findViewById(R.id.orientation_radioBtn_auto).performClick();
		back();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, GNSharedPreferences.getOrientation());
		assertEquals(display.getString(R.string.auto), shown(R.id.display_direction_optionText));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, display.getRequestedOrientation());
	}
}
