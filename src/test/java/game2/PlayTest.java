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
        assertEquals(1, phone.getInt("buff48"));
        // aiming: right turns clockwise, up raises the power
        phone.press(Phone.RIGHT);
        assertTrue(phone.getInt("buff111") < 135 << 8);
        phone.press(Phone.UP);
        assertTrue(phone.getInt("buff112") > 13 * 512);
        // free look moves the camera, the left soft key toggles it
        phone.press(Phone.LEFT_SOFT);
        assertEquals(11, phone.getInt("buff161"));
        int camera = phone.getInt("buff77");
        phone.press(Phone.RIGHT);
        assertNotEquals(camera, phone.getInt("buff77"));
        phone.press(Phone.LEFT_SOFT);
        assertEquals(10, phone.getInt("buff161"));
        // the flight: off the right wall (the boost charges), a crystal on the way, the clock runs
        int time = phone.getInt("buff89");
        phone.press(Phone.FIRE);
        assertEquals(12, phone.getInt("buff161"));
        assertTrue(Phone.await(3000, () -> phone.getInt("table11[2]") < 0 && phone.getInt("buff113") > 0
                && phone.getInt("table11[12]") >= 1));
        assertTrue(phone.getInt("table11[10]") >= 250);
        assertTrue(phone.getInt("buff89") < time);
        assertTrue(phone.getInt("buff90") > 0);
        // the second crystal, on the floor over the pad: at rest there with the boost on and charge left, the stage ends
        assertTrue(Phone.await(5000, () -> phone.getBoolean("flag33")));
        assertEquals(2, phone.getInt("table11[12]"));
        assertEquals(16, phone.getInt("buff122") & 16);
        int boost = phone.getInt("buff113");
        assertTrue(boost > 0);
        // the results count what is left of the boost as a bonus (step 6)
        assertTrue(Phone.await(5000, () -> phone.getInt("byteState2") == 6));
        assertEquals(1000 * boost / 17000, phone.getInt("buff147"));
        assertTrue(phone.getInt("buff147") > 0);
    }
}
