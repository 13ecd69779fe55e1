import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class PackTest {
    // map.bin read block by block through BaseCanvas: the backdrop PNG gets each floor's palette
    // swapped in by Main.findChunk (colours from data/packs.txt).
    @Test
    public void mapBackdropTakesEachFloorsPalette() throws Exception {
        GameController canvas = Phone.controller();
        MapRenderer map = new MapRenderer(canvas, new Camera());
        canvas.loadData("/map.bin");
        map.loadResources(canvas);
        // The loaded data is finished only after the renderer has taken its resources.
        canvas.finishLoad();
        Field field = MapRenderer.class.getDeclaredField("pointStateImages");
        // The backdrops are private to the renderer, so they are read by reflection.
        field.setAccessible(true);
        Image[] backdrops = (Image[]) field.get(map);
        int[] expected = {0x283850, 0x382850, 0x285038, 0x504028, 0x503850};
        for (int floor = 0; floor < 5; floor++) {
            int[] pixel = new int[1];
            // One pixel, at x 10 and y 100, from each floor's backdrop.
            backdrops[floor].getRGB(pixel, 0, 1, 10, 100, 1, 1);
            // The mask drops the alpha byte, so only the colour is compared.
            assertEquals(expected[floor], pixel[0] & 0xFFFFFF);
        }
    }
}
