/*
 * Maps numeric ids to bundled resources and serves them as byte arrays, images and strings, and
 * plays MIDI data through one shared player. Each load goes through a static stream. Building an
 * instance opens the path for an id into that field, then the loader drains it with readAllBytes
 * and closes it in a finally block, so one stream is opened, read and closed before the next load
 * starts. Sound data can be parked in a fixed set of slots and played later by slot index, and
 * each playMidi call that passes the sound check releases the previous player first. A drawing
 * helper clamps a source rectangle to an image before drawing that part of it.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public class GameAssets {
    /**
     * resourceStream is the one stream shared by the constructor and both loaders. The constructor
     * fills it, and loadResource or loadImage reads it and then closes it.
     */
    private static DataInputStream resourceStream = null; public static MIDlet midlet = null; private static int loadCount = 0;

    /**
     * Indexed by id minus 155 in loadResource, so 155 gives "/Puzzle_001.sen", 234 gives
     * "/Puzzle_080.sen" and 235 gives "/wall_brick.ani". Inserting or removing an entry shifts the
     * id of every later entry.
     */
    public static String[] resourcePaths = {
        "/Puzzle_001.sen", "/Puzzle_002.sen", "/Puzzle_003.sen", "/Puzzle_004.sen", "/Puzzle_005.sen", "/Puzzle_006.sen",
        "/Puzzle_007.sen", "/Puzzle_008.sen", "/Puzzle_009.sen", "/Puzzle_010.sen", "/Puzzle_011.sen", "/Puzzle_012.sen",
        "/Puzzle_013.sen", "/Puzzle_014.sen", "/Puzzle_015.sen", "/Puzzle_016.sen", "/Puzzle_017.sen", "/Puzzle_018.sen",
        "/Puzzle_019.sen", "/Puzzle_020.sen", "/Puzzle_021.sen", "/Puzzle_022.sen", "/Puzzle_023.sen", "/Puzzle_024.sen",
        "/Puzzle_025.sen", "/Puzzle_026.sen", "/Puzzle_027.sen", "/Puzzle_028.sen", "/Puzzle_029.sen", "/Puzzle_030.sen",
        "/Puzzle_031.sen", "/Puzzle_032.sen", "/Puzzle_033.sen", "/Puzzle_034.sen", "/Puzzle_035.sen", "/Puzzle_036.sen",
        "/Puzzle_037.sen", "/Puzzle_038.sen", "/Puzzle_039.sen", "/Puzzle_040.sen", "/Puzzle_041.sen", "/Puzzle_042.sen",
        "/Puzzle_043.sen", "/Puzzle_044.sen", "/Puzzle_045.sen", "/Puzzle_046.sen", "/Puzzle_047.sen", "/Puzzle_048.sen",
        "/Puzzle_049.sen", "/Puzzle_050.sen", "/Puzzle_051.sen", "/Puzzle_052.sen", "/Puzzle_053.sen", "/Puzzle_054.sen",
        "/Puzzle_055.sen", "/Puzzle_056.sen", "/Puzzle_057.sen", "/Puzzle_058.sen", "/Puzzle_059.sen", "/Puzzle_060.sen",
        "/Puzzle_061.sen", "/Puzzle_062.sen", "/Puzzle_063.sen", "/Puzzle_064.sen", "/Puzzle_065.sen", "/Puzzle_066.sen",
        "/Puzzle_067.sen", "/Puzzle_068.sen", "/Puzzle_069.sen", "/Puzzle_070.sen", "/Puzzle_071.sen", "/Puzzle_072.sen",
        "/Puzzle_073.sen", "/Puzzle_074.sen", "/Puzzle_075.sen", "/Puzzle_076.sen", "/Puzzle_077.sen", "/Puzzle_078.sen",
        "/Puzzle_079.sen", "/Puzzle_080.sen", "/wall_brick.ani", "/wall_caution.ani", "/wall_wood.ani", "/ball.ani",
        "/rope_balloon.ani", "/rope_boatcleat.ani", "/rope_hedgetrimmers.ani", "/misc_box.ani", "/misc_eggtimer.ani",
        "/misc_springboard.ani", "/misc_thumbtack.ani", "/electric_fan.ani", "/electric_outlet.ani", "/electric_switch.ani",
        "/laser_red.ani", "/laser_mirror.ani", "/flame_boom.ani", "/flame_candle.ani", "/flame_dynamite.ani",
        "/flame_flame.ani", "/critter_cheese.ani", "/critter_mouse.ani", "/electric_solarpanel.ani", "/electric_toaster.ani",
        "/flame_burst.ani", "/flame_explosives.ani", "/flame_flashlight.ani", "/flame_flintandtinder.ani",
        "/flame_hotairballoon.ani", "/flame_magnifyingglass.ani", "/flame_missile.ani", "/flame_nitro.ani",
        "/flame_remotecontrol.ani", "/flame_wick.ani", "/gear_conveyorbelt.ani", "/gear_motor.ani", "/gear_pinwheel.ani",
        "/laser_blue.ani", "/laser_green.ani", "/laser_outlet.ani", "/misc_antigrav.ani", "/misc_blimp.ani",
        "/misc_glove.ani", "/misc_robot.ani", "/rope_laundrybasket.ani", "/rope_leakybucket.ani", "/wall_accel.ani",
        "/wall_angle.ani", "/wall_pipe.ani", "/menu.ani", "/flags.ani", "/font.font", "/select_arrow.ani",
        "/target_arrow.ani", "/result.ani", "/softkey.ani", "/doc.ani", "/ranking_a.ani", "/ranking_b.ani", "/pause.ani",
        "/music_01.mid", "/music_02.mid", "/music_03.mid", "/music_04.mid", "/music_06.mid", "/music_07.mid",
        "/music_08.mid", "/music_10.mid", "/music_12.mid", "/music_13.mid", "/music_18.mid", "/joy_sound.mid"
    };

    /**
     * Indexed by id minus 306 in loadImage, so 306 gives "/wall_brick.png" and 307 gives
     * "/wall_caution.png". As with resourcePaths, inserting or removing an entry changes the id of
     * every entry after it.
     */
    public static String[] imagePaths = {
        "/wall_brick.png", "/wall_caution.png", "/wall_wood.png", "/ball.png", "/rope_balloon.png", "/rope_boatcleat.png",
        "/rope_hedgetrimmers.png", "/misc_box.png", "/misc_eggtimer.png", "/misc_springboard.png", "/misc_thumbtack.png",
        "/electric_fan.png", "/electric_outlet.png", "/electric_switch.png", "/laser_red.png", "/laser_mirror.png",
        "/flame_boom.png", "/flame_candle.png", "/flame_dynamite.png", "/flame_flame.png", "/critter_cheese.png",
        "/critter_mouse.png", "/electric_solarpanel.png", "/electric_toaster.png", "/flame_burst.png",
        "/flame_explosives.png", "/flame_flashlight.png", "/flame_flintandtinder.png", "/flame_hotairballoon.png",
        "/flame_magnifyingglass.png", "/flame_missile.png", "/flame_nitro.png", "/flame_remotecontrol.png",
        "/flame_wick.png", "/gear_conveyorbelt.png", "/gear_motor.png", "/gear_pinwheel.png", "/laser_blue.png",
        "/laser_green.png", "/laser_outlet.png", "/misc_antigrav.png", "/misc_blimp.png", "/misc_glove.png",
        "/misc_robot.png", "/rope_laundrybasket.png", "/rope_leakybucket.png", "/wall_accel.png", "/wall_angle.png",
        "/wall_pipe.png", "/mig.png", "/vivendi.png", "/board.png", "/red_circle.png", "/select_back.png",
        "/select_arrow.png", "/target_arrow.png", "/icon_cross.png", "/icon_rotate.png", "/icon_sizeH.png",
        "/icon_sizeV.png", "/icon_trash.png", "/menu.png", "/menu_board1.png", "/menu_board2.png", "/menu_board3.png",
        "/menu_board4.png", "/menu_board5.png", "/menu_board6.png", "/menu_board7.png", "/menu_board9.png",
        "/menu_board10.png", "/flags.png", "/font.png", "/result.png", "/softkey.png", "/doc.png", "/ranking_a.png",
        "/ranking_b.png", "/pause.png", "/tile01.png", "/tile02.png", "/tile03.png", "/tile04.png", "/tile05.png",
        "/tile06.png", "/tile07.png", "/tile08.png", "/tile09.png", "/tile10.png", "/logo0.png", "/logo1.png",
        "/logo2.png", "/logo3.png", "/logo4.png", "/logo5.png", "/logo51.png", "/logo52.png"
    };

    /**
     * soundEnabled is checked at the start of playMidi. While it is false, playMidi returns -1
     * without touching the current player.
     */
    private static boolean soundEnabled = true; private static boolean isReady = true; private static long lastPlayTime = 0L;
    /**
     * player is the single current MIDI Player. soundBuffers holds up to bufferCapacity byte
     * arrays. They are filled in order from slot 0 by storeBuffer, and bufferCount counts the
     * slots in use.
     */
    private static Player player; private static byte[][] soundBuffers; private static int bufferCount = 0; private static int bufferCapacity = 0;

    /**
     * getText indexes this array directly from 0, so each string's position is its text id.
     * Inserting or removing an entry changes the id of every later string.
     */
    public static String[] texts = {
        "\u5173\u4e8e", "\u4e0d\u53ef\u601d\u8bae\u7684\u673a\u5668\n\u6e38\u620f\u53d1\u884c\u5546\nwww.publisher.example\n\u5ba2\u670d\u7535\u8bdd\u53ca\u90ae\u7bb1\uff1a\n000-00000000\nservice@publisher.example", "\u786e\u5b9a\u8981\u9000\u51fa\uff1f", "\u80cc\u666f", "\u80cc\u666f",
        "\u4f7f\u7528\u7ba1\u9053\u53ef\u4ee5\u5c06\u7403\u4f53\u5bfc\u5411\u5230\u6307\u5b9a\u7684\u533a\u57df", "\u53ef\u4ee5\u53d1\u5c04\u6fc0\u5149\u7167\u5c04\u6307\u5b9a\u7684\u533a\u57df", "\u53ef\u4ee5\u9006\u53cd\u91cd\u529b\u89c4\u5219",
        "\u53ef\u4ee5\u98de\u7fd4\uff0c\u4f46\u662f\u9047\u5230\u950b\u5229\u7684\u7269\u4f53\u4f1a\u7206\u70b8", "\u53ef\u4ee5\u5760\u843d\u5e76\u5f39\u8df3\u5f88\u591a\u6b21", "\u6cbf\u7740\u6c34\u5e73\u7ebf\u98de\u884c\uff0c\u9047\u5230\u7269\u4f53\u65f6\u8fd4\u56de",
        "\u975e\u5e38\u91cd\uff0c\u4e0d\u80fd\u5f39\u8df3", "\u53ef\u4ee5\u5b58\u50a8\u7269\u4f53", "\u6309\u4e0b\u6309\u94ae\u53ef\u4ee5\u6253\u51fb\u522b\u7684\u7269\u4f53", "\u7528\u70ed\u6e90\u70b9\u4eae\uff0c\u53ef\u4ee5\u53d1\u5149",
        "\u975e\u5e38\u575a\u786c\uff0c\u53ef\u4ee5\u627f\u53d7\u4efb\u4f55\u7206\u70b8\u3002\u6709\u4e09\u79cd\u5c3a\u5bf8", "\u5f15\u8bf1\u8001\u9f20", "\u628a\u5b83\u88c5\u5230\u67d0\u4e9b\u7269\u4f53\u4e0a\u53ef\u4ee5\u4f7f\u5b83\u4eec\u79fb\u52a8\u4e00\u5b9a\u7684\u8ddd\u79bb",
        "\u70b9\u71c3\u5bfc\u706b\u7d22\uff0c\u53ef\u4ee5\u6467\u6bc1\u4e00\u4e9b\u5899\u9762\uff0c\u7269\u4f53\u6216\u8005\u6fc0\u6d3b\u4ed6\u4eec", "\u4f7f\u7269\u4f53\u843d\u5230\u4e0a\u9762\u53ef\u4ee5\u6fc0\u6d3b\u63a8\u9001\u6309\u94ae", "\u63d2\u4e0a\u5b83\u53ef\u4ee5\u5145\u6c14",
        "\u4f20\u9001\u5e26\uff0c\u63d2\u5165\u7535\u6e90\u5373\u53ef\u4f7f\u7528", "\u53ef\u4ee5\u5f53\u4f5c\u7535\u6e90\u4f7f\u7528", "\u4e0d\u9700\u8981\u5f00\u5173\u7684\u63d2\u5934", "TNT\u70b8\u836f\uff0c\u5f53\u5fc3\u5f88\u5bb9\u6613\u88ab\u5f15\u7206",
        "\u4f7f\u7269\u4f53\u6389\u5230\u4e0a\u9762\u53ef\u4ee5\u6253\u5f00\u5f00\u5173\u3002\u53ef\u4ee5\u914d\u5408\u653e\u5927\u955c\u70b9\u71c3\u7269\u4f53", "\u4f7f\u7269\u4f53\u6389\u5230\u6253\u706b\u77f3\u4e0a\u53ef\u4ee5\u5f15\u71c3\u706b\u7ed2", "\u4f7f\u7269\u4f53\u6389\u5230\u67c4\u4e0a\u53ef\u4ee5\u526a\u65ad\u7ef3\u7d22",
        "\u70ed\u529b\u9a71\u52a8\u4e0b\uff0c\u53ef\u4ee5\u98de\u8d77\u6765", "\u53d1\u51fa\u84dd\u8272\uff0c\u7eff\u8272\u6216\u7ea2\u8272\u6fc0\u5149\u3002\u6fc0\u53d1\u76f8\u540c\u989c\u8272\u7684\u5149\u7ebf\u6216\u8005\u4f7f\u7269\u4f53\u7206\u70b8", "\u6fc0\u5149\u63d2\u5ea7", "\u5bf9\u4e8e\u6355\u6349\u8001\u9f20\u975e\u5e38\u6709\u7528",
        "\u975e\u5e38\u6c89\u91cd\uff0c\u65e0\u6cd5\u53cd\u5f39", "\u53ef\u4ee5\u96c6\u4e2d\u5149\u7ebf\uff0c\u8f6c\u6362\u4e3a\u70ed\u91cf", "\u7528\u70ed\u6e90\u70b9\u4eae\u5b83", "\u7231\u60c5\u5976\u916a",
        "\u975e\u5e38\u8106\u5f31\uff0c\u65e0\u6cd5\u627f\u53d7\u51b2\u649e", "\u975e\u5e38\u4e0b\u5e76\u4e14\u975e\u5e38\u91cd\uff0c\u65e0\u6cd5\u53cd\u5f39", "\u5439\u52a8\u5b83\u7684\u4e0a\u65b9\u4f7f\u5176\u65cb\u8f6c\uff0c\u53ef\u4ee5\u4e3a\u522b\u7684\u7269\u4f53\u4f9b\u7535",
        "\u53ef\u4ee5\u88c5\u5165\u7403\u4f53\uff0c\u65e0\u6cd5\u88ab\u7206\u70b8\u6467\u6bc1", "TNT\u70b8\u836f\uff0c\u8ba9\u7269\u4f53\u843d\u4e0b\u5e76\u649e\u51fb\u5b83\uff0c\u53ef\u4ee5\u542f\u52a8\u7206\u70b8", "\u603b\u662f\u5411\u524d\u79fb\u52a8",
        "\u53ef\u4ee5\u5760\u843d\u5e76\u5f39\u8df3\u51e0\u6b21", "\u975e\u5e38\u575a\u786c\u4f46\u662f\u65e0\u6cd5\u627f\u53d7\u7206\u70b8\u3002\u6709\u4e09\u79cd\u5c3a\u5bf8", "\u88ab\u5149\u7ebf\u7167\u5c04\u65f6\u5b83\u53ef\u4ee5\u7528\u6765\u53d1\u7535", "\u4e00\u4e2a\u4e0d\u9519\u7684\u8df3\u677f",
        "\u843d\u4e0b\u5e76\u649e\u5230\u4e1c\u897f\u65f6\uff0c\u80fd\u4ee5\u610f\u6599\u4e0d\u5230\u7684\u65b9\u5f0f\u5f39\u8d77\uff0c\u6bcf\u6b21\u5f39\u8df3\u90fd\u4f1a\u52a0\u5feb\u901f\u5ea6", "\u975e\u5e38\u5c0f\uff0c\u53ef\u4ee5\u53cd\u5f39\u4f46\u5f88\u8f7b", "\u53ef\u4ee5\u4f7f\u6c14\u7403\u7206\u70b8",
        "\u63a7\u5236", "\u7a7a\uff01", "\u60a8\u5b8c\u6210\u4e86\u6240\u6709\u7684\u5173\u5361\uff01", "\u60a8\u5f53\u524d\u7684\u6e38\u620f\u4f1a\u4e22\u5931\uff0c\u7ee7\u7eed\uff1f", "\u60a8\u4fdd\u5b58\u7684\u6e38\u620f\u4f1a\u4e22\u5931\uff0c\u7ee7\u7eed\uff1f",
        "\u8bc4\u4ef7", "\u9000\u51fa", "\u81ea\u7531\u6a21\u5f0f", "\u5e2e\u52a9", "<*>\u952e:\n\u5f00\u542f\u6216\u5173\u95ed\u5de5\u5177\u7bb1\n\n<#>\u952e:\n\u542f\u52a8\u6e38\u620f\n\n\u65b9\u5411\u952e:\n\u79fb\u52a8\u5c4f\u5e55\u6216\u7269\u4f53\n\n<2>\u952e:\n\u5411\u4e0a\u79fb\u52a8\u5c4f\u5e55\u6216\u7269\u4f53\n\n<4>\u952e:\n\u5411\u5de6\u79fb\u52a8\u5c4f\u5e55\u6216\u7269\u4f53\n\n<6>\u952e:\n\u5411\u53f3\u79fb\u52a8\u5c4f\u5e55\u6216\u7269\u4f53\n\n<8>\u952e:\n\u5411\u4e0b\u79fb\u52a8\u5c4f\u5e55\u6216\u7269\u4f53\n\n<5>\u952e:\n\u9009\u62e9\u6216\u5b9a\u4f4d\u4e00\u4e2a\u7269\u4f53\n\n<1>\u952e:\n\u6539\u53d8\u7269\u4f53\u5c3a\u5bf8\n\n<7>\u952e:\n\u65cb\u8f6c\u7269\u4f53\n\n<9>\u952e:\n\u5c06\u7269\u4f53\u653e\u56de\u5de5\u5177\u7bb1\n\n<1>,<3>,<7>\u6216<9>\u952e:\n\u9009\u62e9\u5c4f\u5e55\u4e0a\u7684\u7269\u4f53\n\n\u5de6\u8f6f\u952e:\n\u9009\u62e9\u6216\u5e03\u7f6e\u7269\u4f53\n\n\u53f3\u8f6f\u952e:\n\u6682\u505c\n",
        "\u5b9e\u9a8c\u5ba4", "\u8bed\u8a00", "\u9501\u5b9a", "\u5931\u8d25\uff01", "\u4e3b\u83dc\u5355", "\u52a0\u901f\u5668", "\u955c\u5b50", "\u53cd\u91cd\u529b\u57ab", "\u7403\u4f53", "\u6c14\u7403", "\u98de\u8239", "\u7bb1\u5b50", "\u62f3\u51fb\u624b\u5957", "\u8721\u70db", "\u8b66\u544a\u5899",
        "\u5e72\u916a", "\u4f20\u9001\u5e26", "\u70b8\u836f", "\u5b9a\u65f6\u5668", "\u7535\u6247", "\u7535\u52a8\u673a", "\u5bfc\u7535\u5f00\u5173", "\u7535\u52a8\u63d2\u5934", "\u7206\u70b8\u7269", "\u624b\u7535", "\u6613\u71c3\u7269", "\u6e05\u969c\u5668", "\u70ed\u6c14\u7403", "\u6fc0\u5149", "\u6fc0\u5149\u63d2\u5934",
        "\u7bee\u5b50", "\u6876", "\u653e\u5927\u955c", "\u706b\u7bad", "\u8001\u9f20", "\u785d\u57fa", "\u98ce\u8f66", "\u7ba1\u9053", "\u9065\u63a7\u5668", "\u673a\u5668\u4eba", "\u8f6f\u5899", "\u65e5\u5149\u677f", "\u5f39\u7c27", "\u56fe\u9489",
        "\u5426", "\u76ee\u6807",
        // Small UI Strings 
        "\u5173", "\u5f00", "\u9009\u9879", "\u6682\u505c", "\u5f00\u59cb", "\u4efb\u610f\u952e\u7ee7\u7eed", "\u8c1c\u9898", "\u9000\u51fa", "\u786e\u5b9a\u8981\u9000\u51fa\uff1f", "\u91cd\u653e\uff1f", "\u91cd\u65b0\u5f00\u59cb", "\u7ed3\u679c", "\u7ee7\u7eed", "\u5f97\u5206", "\u97f3\u6548", 
        // Puzzle goals
        "\u628a\u7403\u88c5\u5165\u7bb1\u5b50", "\u628a\u7403\u88c5\u5165\u7bb1\u5b50", "\u5c06\u7bee\u7403\u88c5\u5165\u7bb1\u5b50", "\u5c06\u4fdd\u9f84\u7403\u88c5\u5165\u7bb1\u5b50", "\u6293\u4f4f\u8001\u9f20", "\u6467\u6bc1\u6240\u6709\u56f4\u5899", "\u70b8\u6389\u6c14\u7403", "\u70b8\u6389\u6c14\u7403", "\u70b8\u6389\u98de\u8239", 
        "\u5c06\u8db3\u7403\u88c5\u5165\u7bb1\u5b50", "\u70b9\u71c3\u70ed\u6c14\u7403", "\u53d1\u5c04\u706b\u7bad", "\u53d1\u5c04\u706b\u7bad", "\u53d1\u5c04\u706b\u7bad\u5e76\u70b8\u6389\u6c14\u7403", "\u5c06\u5f39\u7403\u88c5\u5165\u7bb1\u5b50", "\u5c06\u673a\u5668\u4eba\u88c5\u5165\u7bb1\u5b50", 
        "\u70b9\u4eae\u8721\u70db", "\u70b9\u4eae\u8721\u70db", "\u6253\u5f00\u7535\u52a8\u673a", "\u6253\u5f00\u7535\u6247", "\u6253\u5f00\u6fc0\u5149", "\u6253\u5f00\u52a0\u70ed\u5668", 
        // Misc Hints
        "\u8f68\u9053", "\u8f68\u9053", "\u6309 * \u952e\u6253\u5f00\u5de5\u5177\u7bb1", "\u5c06\u7bee\u7403\u79fb\u52a8\u5230\u7ea2\u8272\u533a\u57df", "\u6309 # \u952e\u5f00\u59cb", "\u5de6\u8f6f\u4ef6\u53ca\u9009\u62e9\u952e\u786e\u8ba4", 
        "\u5f00\u542f", 
        "\u8b66 \u544a\uff01", "\u5e72\u5f97\u4e0d\u9519\uff01", "\u5e72\u5f97\u6f02\u4eae\uff01", "\u662f", "\uff1a", "\u6b63\u5728\u8f7d\u5165...", "\u66f4\u591a\u6e38\u620f"
    };

    /**
     * The constructor is used only for its side effect on the static resourceStream. The leading
     * slash in every path makes it absolute within the application's resources. Any failure here
     * is swallowed, so the caller's own try block is where a bad path shows up, when the read
     * fails.
     */
    public GameAssets(String resourcePath) {
        try { resourceStream = new DataInputStream(getClass().getResourceAsStream(resourcePath)); } catch (Exception e) {}
    }

    /**
     * The id is used as the index with no range check. An id outside texts throws
     * ArrayIndexOutOfBoundsException to the caller.
     */
    public static String getText(int textId) { return texts[textId]; }

    public static byte[] loadResource(int resourceId) {
        // Resource ids start at 155. An id below it, or past the end of resourcePaths, makes the
        // index invalid and ends in the catch below.
        int baseId = 155;
        // The order of steps is required: the constructor must set resourceStream before
        // readAllBytes reads it. The finally block closes the stream whether reading succeeded or
        // not, and any error from close is ignored. Every failure, including a bad index or a read
        // error, returns null rather than throwing.
        try { new GameAssets(resourcePaths[resourceId - baseId]); return readAllBytes(resourceStream); } catch (Exception e) { return null; } finally { try { resourceStream.close(); } catch (Exception e) {} }
    }

    public static Image loadImage(int imageId) {
        // Image ids start at 306. An id below it, or past the end of imagePaths, ends in the catch
        // and returns null.
        int baseId = 306;
        // The bytes are read in full first and then decoded with Image.createImage. Data that
        // cannot be decoded as an image throws, and the method returns null. The stream is closed
        // in finally, as in loadResource.
        try { new GameAssets(imagePaths[imageId - baseId]); byte[] data = readAllBytes(resourceStream); return Image.createImage(data, 0, data.length); } catch (Exception e) { return null; } finally { try { resourceStream.close(); } catch (Exception e) {} }
    }

    /**
     * Returns -1 whatever id is passed.
     */
    public static int getInvalidId(int id) { return -1; }

    /**
     * Returns -1 only when sound is disabled. Otherwise it returns 0, even if creating or starting
     * the player failed inside the catch blocks.
     */
    public static int playMidi(byte[] data, boolean loop) {
        if (!soundEnabled) return -1;
        // A player already closed by stopMidi is not stopped or closed a second time. Releasing
        // the old player first keeps at most one player open.
        try { if (player != null && player.getState() != Player.CLOSED) { player.stop(); player.deallocate(); player.close(); } } catch (Exception e) {}
        // A loop count of -1 makes the MMAPI player repeat without end, while 1 plays the data
        // once. The stream wraps the caller's array directly, and the content type tells Manager
        // to treat it as MIDI.
        try { player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/midi"); if (loop) player.setLoopCount(-1); else player.setLoopCount(1); player.start(); } catch (Exception e) {}
        return 0;
    }

    /**
     * The player field keeps its reference after closing. playMidi relies on that and checks for
     * the CLOSED state before releasing it again.
     */
    public static void stopMidi() { if (player != null) { try { player.stop(); player.deallocate(); player.close(); } catch (Exception e) {} } }

    /**
     * Replaces any earlier slot array with a new one of the given size and resets the fill count,
     * so buffers stored before this call are no longer reachable through the slots.
     */
    public static int allocateBuffers(int count) { bufferCapacity = count; soundBuffers = new byte[count][]; bufferCount = 0; return 0; }

    // When full, the last slot is overwritten
    public static int storeBuffer(byte[] data) {
        // The return value is the slot just written. For example, with capacity 3, the first three
        // stores return 0, 1 and 2, and a fourth store replaces slot 2 and also returns 2.
        if (bufferCount < bufferCapacity) { soundBuffers[bufferCount] = data; bufferCount++; } else { soundBuffers[bufferCount - 1] = data; }
        return bufferCount - 1;
    }

    /**
     * Returns 0 whatever id is passed.
     */
    public static int ignoreId(int id) { return 0; }

    /**
     * Only the used slots are cleared. The capacity and the array are kept, so the next
     * storeBuffer writes to slot 0 again.
     */
    public static int clearBuffers() { for (int i = 0; i < bufferCount; i++) soundBuffers[i] = null; bufferCount = 0; return 0; }

    /**
     * The index is not checked against bufferCount. A slot that was cleared or never filled passes
     * null on to playMidi, and an index outside the array throws here.
     */
    public static int playBuffer(int index, boolean loop) { playMidi(soundBuffers[index], loop); return 0; }

    /**
     * The id is ignored, and the one current player is stopped.
     */
    public static int stopMusic(int id) { stopMidi(); return 0; }

    /**
     * Only the source rectangle is changed to fit inside the image. dx, dy, transform and anchor
     * reach drawRegion as given.
     */
    public static void drawClippedRegion(Graphics g, Image img, int x, int y, int w, int h, int transform, int dx, int dy, int anchor) {
        // A negative left edge moves to 0 and the width shrinks by the part that was cut off. For
        // example, x = -4 and w = 20 become x = 0 and w = 16.
        if (x < 0) { w += x; x = 0; }
        if (y < 0) { h += y; y = 0; }
        // Trims the right edge to the image width. For example, x = 10 and w = 10 on a
        // 16-pixel-wide image leave w = 6.
        if (x + w > img.getWidth()) w = img.getWidth() - x;
        if (y + h > img.getHeight()) h = img.getHeight() - y;
        g.drawRegion(img, x, y, w, h, transform, dx, dy, anchor);
    }

    /**
     * Builds the result from a first part sized by available(), followed by whatever is still read
     * after it. Exceptions from the stream are passed on to the caller.
     */
    private static byte[] readAllBytes(InputStream is) throws Exception {
        // Starting with an empty array means that a stream reporting nothing available and giving
        // no bytes yields a zero-length result.
        byte[] data = new byte[0];
        // available() is taken as the length of a first part when it is positive, and that part is
        // read in full. It can fall short of the whole, so the path below reads what is left.
        if (is.available() > 0) { data = new byte[is.available()]; new DataInputStream(is).readFully(data); }
        // Length of the rest unknown: read byte by byte into 5120-byte chunks
        Vector chunks = new Vector(); byte[] buf = new byte[5120]; int count = 0; int ch;
        // The loop reads one byte per call until read() returns -1 at the end of the stream.
        while ((ch = is.read()) != -1) {
            buf[count++] = (byte) ch;
            // Once a buffer reaches 5120 bytes it is stored and a new one is started. Every stored
            // chunk is therefore exactly full, and only buf can be partly filled.
            if (count == 5120) { chunks.addElement(buf); buf = new byte[5120]; count = 0; }
        }
        // Nothing left: the first part is the whole.
        if (chunks.size() == 0 && count == 0) return data;
        // Example: 12000 bytes after the first part give 2 full chunks and count = 1760, so
        // 2 * 5120 + 1760 = 12000 bytes follow it.
        byte[] first = data;
        // The result is laid out as the first part, then the full chunks in the order they were
        // read, then the partly filled buffer.
        data = new byte[first.length + chunks.size() * 5120 + count];
        System.arraycopy(first, 0, data, 0, first.length);
        // Chunk i starts at first.length plus i times 5120. With a 100-byte first part, chunk 1
        // starts at offset 5220.
        for (int i = 0; i < chunks.size(); i++) { System.arraycopy((byte[])chunks.elementAt(i), 0, data, first.length + i * 5120, 5120); }
        // The partly filled buffer is copied only when it holds bytes. It lands right after the
        // last full chunk, and only count bytes of it are copied.
        if (count > 0) System.arraycopy(buf, 0, data, first.length + chunks.size() * 5120, count);
        return data;
    }
}
