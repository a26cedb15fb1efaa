package game2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import suite.Phone;

public class PlayTest extends Session {
    @Test
    public void aimLookLaunchBounceAndCollect() throws Exception {
        Phone.clearRecords();
        toMenu(false);
        play(0, 1);
        assertEquals(1, phone.getInt("levelTheme"));
        // aiming: right turns clockwise, up raises the power
        phone.press(Phone.RIGHT);
        // The angle is compared in 1/256 units: 135 << 8 = 34560.
        assertTrue(phone.getInt("headingAngle") < 135 << 8);
        phone.press(Phone.UP);
        // 13 * 512 = 6656 is the power this must exceed.
        assertTrue(phone.getInt("launchPower") > 13 * 512);
        // free look moves the camera, the left soft key toggles it
        phone.press(Phone.LEFT_SOFT);
        // playState 10 is aiming, 11 free look, 12 flight.
        assertEquals(11, phone.getInt("playState"));
        int camera = phone.getInt("cameraTargetX");
        phone.press(Phone.RIGHT);
        assertNotEquals(camera, phone.getInt("cameraTargetX"));
        phone.press(Phone.LEFT_SOFT);
        assertEquals(10, phone.getInt("playState"));
        // the flight: off the right wall (the boost charges), a crystal on the way, the clock runs
        int time = phone.getInt("timeLeftTicks");
        phone.press(Phone.FIRE);
        assertEquals(12, phone.getInt("playState"));
        // playerState[2] going negative marks the bounce off the right wall. playerState[12]
        // counts the crystals taken.
        assertTrue(Phone.await(3000, () -> phone.getInt("playerState[2]") < 0 && phone.getInt("boostCharge") > 0
                && phone.getInt("playerState[12]") >= 1));
        // Each crystal is worth 250, so one taken gives at least 250.
        assertTrue(phone.getInt("playerState[10]") >= 250);
        assertTrue(phone.getInt("timeLeftTicks") < time);
        assertTrue(phone.getInt("nextParticleSlot") > 0);
        // the second crystal, on the floor over the pad: at rest there with the boost on and charge left, the stage ends
        assertTrue(Phone.await(5000, () -> phone.getBoolean("resultsPanelOpen")));
        assertEquals(2, phone.getInt("playerState[12]"));
        // Bit 16 of controlMask is the boost. The tutorial's mask of 15 leaves it off.
        assertEquals(16, phone.getInt("controlMask") & 16);
        int boost = phone.getInt("boostCharge");
        assertTrue(boost > 0);
        // the results count what is left of the boost as a bonus (step 6)
        assertTrue(Phone.await(5000, () -> phone.getInt("resultPhase") == 6));
        // Bonus = 1000 * charge / 17000, truncated, so 8500 gives 500. A charge under 17 would
        // give 0 and fail the next check.
        assertEquals(1000 * boost / 17000, phone.getInt("resultCountTotal"));
        assertTrue(phone.getInt("resultCountTotal") > 0);
    }
}
