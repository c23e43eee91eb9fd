/*
 * Loads the game's packaged binary resources into static parallel arrays, does 8.8 fixed-point
 * arithmetic, lays out and draws scrollable wrapped text with inline images, runs multi-tap text
 * entry across three input boxes, and fetches bytes over HTTP. All state is static and shared by
 * every caller. Each loader has a matching setup step that must run first: loadStrings allocates
 * the file tables and levelData that loadLevelData fills, initImageSheets and initAnimSlots
 * allocate the slots that loadImageSheet and loadAnimation fill, initTextArea allocates the line
 * table used by setWrappedText and drawTextWithIcons, and initTextInput builds the boxes and key
 * maps that handleKey and drawTextBox use. Resource loaders report failure by returning false,
 * null or -1 rather than throwing.
 */
package com.ea.bombblocks;

import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameResources {
    /**
     * ratioToFixed(0, 25) computes (25 << 8) / 100 = 64, so QUARTER is 0.25 in 8.8 fixed point,
     * EIGHTH is 32 and HALF is 128. ONE (256) and TWO (512) are shifted directly.
     */
    public static final int QUARTER = ratioToFixed(0, 25);
    public static final int EIGHTH = QUARTER >> 1;
    public static final int HALF = ratioToFixed(0, 50);
    public static final int ONE = 1 << 8;
    public static final int TWO = 2 << 8;
    /**
     * Type and version bytes that checkHeader compares with bytes 3 and 4 of a resource. The
     * string index and the level packs both use fileVersion but differ in their type byte.
     */
    private static byte levelFileType = 3;
    private static byte imageFileType = 9;
    private static byte spriteFileType = 10;
    private static byte packFileType = 11;
    private static byte fileVersion = 2;
    private static byte imageFileVersion = 3;
    /**
     * Compared with byte 5 of an image sheet file; any other value makes loadImageSheet reject the
     * file.
     */
    private static byte imageFormat = 1;
    private static byte spriteFileVersion = 1;
    /**
     * Prefix sum of block counts while loadStrings parses the index; afterwards it holds the total
     * number of ints that levelData must hold.
     */
    private static short runningOffset = 0;
    /**
     * One flat array of 32-bit level words from every pack file, concatenated in index order; file
     * i's words start at fileOffsets[i].
     */
    private static int[] levelData = null;
    private static String[] localizedStrings;
    /**
     * fileNames, blockCounts and fileOffsets are parallel arrays indexed by file, each fileCount
     * long.
     */
    private static short fileCount = 0;
    private static short[] blockCounts = null;
    private static short[] fileOffsets = null;
    private static String[] fileNames = null;
    /**
     * Outer index of every sheet array below is the sheet number returned by loadImageSheet; the
     * inner index is the frame within that sheet.
     */
    private static short sheetCapacity = 0;
    private static Image[] sheetImages = null;
    private static short[][] sheetSrcX = null;
    private static short[][] sheetSrcY = null;
    private static short[][] frameWidths = null;
    private static short[][] frameHeights = null;
    private static short[][] frameOffsetsX = null;
    private static short[][] frameOffsetsY = null;
    private static short sheetCount = 0;
    /**
     * Failure value returned by the sheet and animation loaders; drawAnimFrame compares sheet
     * against -1 to skip drawing.
     */
    private static byte NONE = -1;
    /**
     * Every width measurement and string draw in this class uses this one font, so wrapping,
     * truncation and cursor placement all agree.
     */
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Animation arrays are indexed by the slot number loadAnimation returns.
     * animPlayState[slot][0] counts ticks within the current frame and animPlayState[slot][1] is
     * the current frame index.
     */
    private static short[][] animFrameIds = null;
    private static short[][] animOffsetsX = null;
    private static short[][] animOffsetsY = null;
    private static short[] animFrameTicks = null;
    private static short[][] animPlayState = null;
    private static byte animSlotCapacity = 0;
    private static byte animSlotCount = 0;
    /**
     * Scrolling state for the wrapped text: scrollLine is the first line drawn, visibleLineCount
     * how many are drawn and textLineCount how many exist.
     */
    private static short visibleLineCount = 0;
    private static short scrollLine = 0;
    private static short textLineCount = 0;
    private static short areaWidth = 0;
    private static short areaHeight = 0;
    /**
     * Low nibble picks the horizontal alignment (2 centre, 4 right, anything else left); high
     * nibble picks the vertical one (16 top, 32 centre, 64 bottom).
     */
    private static byte textAlignment = 0;
    private static byte lineGap = 1;
    /**
     * Computed once at class initialisation from the font height plus lineGap; changing either
     * field later does not update it.
     */
    private static short lineHeight = (short) (font.getHeight() + lineGap);
    private static short textBlockHeight = 0;
    private static String text = null;
    /**
     * Start index of each wrapped line plus one closing end index; allocated with 120 entries by
     * initTextArea.
     */
    private static int[] lineStarts;
    private static short lineStartCount = 0;
    private static StringBuffer lineBuffer = null;
    /**
     * 0 means no character is pending; 1 means a multi-tap character has been inserted at
     * cursorPos and is still being cycled.
     */
    private static byte cursorMode = 0;
    /**
     * Key code of the pending multi-tap character, or -1 when none is pending, so a repeat press
     * can be told from a new key.
     */
    private static int lastKey = 0;
    /**
     * blinkTimer counts milliseconds since the last key; once it passes blinkPeriod a pending
     * character is committed. blinkPhase drives the cursor blink separately.
     */
    private static int blinkPeriod = 0;
    private static int blinkTimer = 0;
    private static int blinkPhase = 0;
    /**
     * Candidate characters of the key being cycled; charCycleIndex selects the one currently shown
     * in the box.
     */
    private static char[] charCycle = null;
    private static byte textBoxCount = 0;
    /**
     * textBoxes hold each box's full contents; textBoxViews hold only the slice from
     * boxVisibleStart to boxVisibleEnd that fits in boxWidths, which is what gets drawn.
     */
    private static StringBuffer[] textBoxes = null;
    private static StringBuffer[] textBoxViews = null;
    private static byte reserved1 = 0;
    private static byte reserved2 = 0;
    private static byte charCycleIndex = 0;
    private static byte activeBox = 0;
    private static short cursorPos = 0;
    private static short maxTextLength = 0;
    private static short[] boxWidths = null;
    /**
     * 0 lower case, 1 upper case, 2 capitalise the next letter then switch to lower, 3 digits
     * only; drawCaseIndicator shows the matching label.
     */
    private static byte caseMode = 0;
    private static int cursorColor = 0;
    private static short[] boxVisibleStart = null;
    private static short[] boxVisibleEnd = null;
    /**
     * Keyed by Integer key codes equal to the characters '0' to '9' and '#'; each value is the
     * char array cycled by repeated presses.
     */
    private static Hashtable normalKeyChars = null;
    private static Hashtable lowerKeyChars = null;
    private static Hashtable digitKeyChars = null;

    /**
     * nextInt % 101 lies between -100 and 100 and Math.abs folds it into 0 to 100, so the result
     * is a percentage in that range.
     */
    public static final int randomPercent(int min, int max) {
        return Math.abs(GameEngine.random.nextInt() % 101);
    }

    /**
     * XOR swap without a temporary. The index check matters: XOR-swapping a slot with itself would
     * set it to zero.
     */
    public static final void swapShorts(short[] values, int first, int second) {
        if (first != second) {
            values[first] ^= values[second];
            values[second] ^= values[first];
            values[first] ^= values[second];
        }
    }

    public static final void swapBytes(byte[] values, int first, int second) {
        if (first != second) {
            values[first] ^= values[second];
            values[second] ^= values[first];
            values[first] ^= values[second];
        }
    }

    // Fixed-point helpers use 8 fractional bits.
    public static final short toFixed(int value) {
        // Shifts an integer into 8.8 fixed point, for example 3 becomes 768. The short cast wraps
        // integers outside -128 to 127.
        return (short) (value << 8);
    }

    /**
     * Builds whole.hundredths in 8.8 fixed point. If either part is negative the whole result is
     * negated, so ratioToFixed(-1, 50) and ratioToFixed(1, -50) both give -384.
     */
    public static final short ratioToFixed(int whole, int hundredths) {
        int negative = 0;
        if (whole < 0) {
            negative = 1;
            whole = -whole;
        }
        if (hundredths < 0) {
            negative = 1;
            hundredths = -hundredths;
        }
        // The hundredths are scaled by 256/100 with truncation: 50 gives 12800 / 100 = 128, so
        // ratioToFixed(1, 50) = 256 + 128 = 384, which is 1.5.
        int result = (whole << 8) + (hundredths << 8) / 100;
        if (negative != 0)
            result = -result;
        return (short) result;
    }

    public static final short fixedToInt(int value) {
        // The arithmetic shift rounds toward negative infinity, so 384 (1.5) gives 1 but -384
        // (-1.5) gives -2.
        return (short) (value >> 8);
    }

    /**
     * Rounds to the nearest integer. For a positive value it adds a half then floors: 384 + 128 =
     * 512, giving 2. For a negative value it floors value - half and adds 1: -384 gives -2 + 1 =
     * -1, so negative halves go toward zero, while -448 (-1.75) gives -3 + 1 = -2.
     */
    public static final short fixedRound(int value) {
        if (value < 0)
            return (short) ((value - HALF >> 8) + 1);
        return (short) (value + HALF >> 8);
    }

    public static final short fixedDivide(int dividend, int divisor) {
        // Widening to long before the 16-bit shift keeps the dividend from overflowing; the net
        // effect is (dividend << 8) / divisor. For example 512 / 256 gives 131072 >> 8 = 512, that
        // is 2.0 / 1.0 = 2.0. A zero divisor throws ArithmeticException.
        return (short) (((long) dividend << 16) / divisor >> 8);
    }

    public static final short fixedMultiply(int left, int right) {
        // The long product keeps full precision before the shift back: 384 * 512 = 196608, and >>
        // 8 gives 768, so 1.5 * 2.0 = 3.0. The short cast wraps results outside about ±128.0.
        return (short) ((long) left * right >> 8);
    }

    public static final int fixedMultiplyInt(int left, int right, byte ignored) {
        // Same product as fixedMultiply but returned as an int, so results beyond the short range
        // are kept.
        return (int) ((long) left * right >> 8);
    }

    public static final short fixedSqrt(int value) {
        // Newton's method starting from (value + 1.0) / 2 with eight fixed steps. For 4.0 (1024)
        // the estimate starts at 640, then goes 524, 512 and stays at 512, which is 2.0. For zero
        // it halves from 128 down to 0.
        int estimate = value + ONE >> 1;
        for (int step = 0; step < 8; step++)
            estimate = estimate + fixedDivide(value, estimate) >> 1;
        return (short) estimate;
    }

    /**
     * Measures a classpath resource by reading it to the end in 32-byte chunks, because the stream
     * gives no size up front. The resource is looked up from the root by prefixing "/". A missing
     * resource or a read error gives 0.
     */
    private static int resourceLength(String path) {
        byte[] buffer = new byte[32];
        InputStream stream = path.getClass().getResourceAsStream(new StringBuffer().append("/").append(path).toString());
        int total = 0;
        if (stream == null)
            return 0;
        try {
            int read;
            while ((read = stream.read(buffer)) != -1)
                total += read;
        } catch (Exception exception) {
            return 0;
        } finally {
            try {
                stream.close();
            } catch (Exception exception) {
            }
        }
        return total;
    }

    /**
     * Opens the resource a second time and reads exactly the measured number of bytes, adding up
     * partial reads until none remain. A missing, empty or failing resource gives null, and the
     * stream is closed on every path that opened it.
     */
    public static final byte[] readResource(String path) {
        int remaining;
        if ((remaining = resourceLength(path)) <= 0)
            return null;
        byte[] data = new byte[remaining];
        int offset = 0;
        InputStream stream = null;
        try {
            stream = path.getClass().getResourceAsStream(new StringBuffer().append("/").append(path).toString());
            int read;
            for (; remaining > 0; remaining -= read) {
                read = stream.read(data, offset, remaining);
                offset += read;
            }
        } catch (Exception exception) {
            return null;
        } finally {
            try {
                if (stream != null)
                    stream.close();
            } catch (Exception exception) {
            }
        }
        return data;
    }

    // Resource files start with the magic "IGL", followed by a type byte and a version byte.
    private static boolean checkHeader(byte[] data, byte type, byte version) {
        if (data[0] == 73 && data[1] == 71 && data[2] == 76) {
            if (data[3] != type)
                return false;
            if (data[4] != version)
                return false;
            return true;
        }
        return false;
    }

    /**
     * Big-endian 16-bit read. Masking each byte with 0xff stops sign extension, so bytes 0x01 0x02
     * give 258 and 0xFF 0xFE give -2 after the short cast.
     */
    public static final short readShort(byte[] data, int offset) {
        return (short) (((data[offset] & 0xff) << 8) + (data[offset + 1] & 0xff));
    }

    /**
     * Big-endian 32-bit read with the same masking as readShort; it is the format of every word in
     * a level pack.
     */
    public static final int readInt(byte[] data, int offset) {
        return ((data[offset] & 0xff) << 24) + ((data[offset + 1] & 0xff) << 16) + ((data[offset + 2] & 0xff) << 8) + (data[offset + 3] & 0xff);
    }

    /**
     * Writes value big-endian, the inverse of readInt, and returns 4 so callers can advance their
     * offset by the result.
     */
    public static final int writeInt(int value, byte[] data, int offset) {
        data[offset++] = (byte) (value >>> 24);
        data[offset++] = (byte) (value >> 16);
        data[offset++] = (byte) (value >> 8);
        data[offset] = (byte) value;
        return 4;
    }

    /**
     * Parses the index file: after the 5-byte header comes a 2-byte file count, then for each file
     * a 1-byte name length, the name bytes and a 2-byte block count. fileOffsets becomes a running
     * sum, so block counts 3 and 5 give offsets 0 and 3 and a levelData of 8 ints. Only after that
     * does it build the string table. Returns false for a missing file or a bad header.
     */
    public static boolean loadStrings(String path) {
        byte[] data = readResource(path);
        if (null == data)
            return false;
        if (!checkHeader(data, levelFileType, fileVersion))
            return false;
        int offset = 5;
        fileCount = readShort(data, offset);
        offset += 2;
        fileNames = new String[fileCount];
        blockCounts = new short[fileCount];
        fileOffsets = new short[fileCount];
        runningOffset = 0;
        for (int index = 0; index < fileCount; index++) {
            byte nameLength = data[offset++];
            // Name bytes are decoded with the platform default charset; the name is later joined
            // with a suffix to form the pack file name.
            fileNames[index] = new String(data, offset, nameLength);
            offset += nameLength;
            blockCounts[index] = readShort(data, offset);
            offset += 2;
            fileOffsets[index] = runningOffset;
            runningOffset += blockCounts[index];
        }
        // Position in this array is the id passed to getString. Several entries are chosen from
        // DeviceConfig.hasNumberKeys and Painter.swapSoftKeys at the moment this runs, so those
        // values must be set first and later changes are not reflected. Entries use '~' as a line
        // break for setWrappedText and %N codes for replacePercentCode.
        localizedStrings = new String[] { "语言", "选择语言", "简体中文", "", "", "", "", "是", "否", (DeviceConfig.hasNumberKeys ? "中间键/5" : "中间键"), "后退", "选择", "开始", "退出", "退出？", "暂停", "恢复", "肯定吗？", "继续", "重试", "主菜单", "选择等级", "关于", "选项", "开", "关", "音效", "振动", "重设得分", "确实要重设得分？", "清除保存的等级", "确实要清除保存的所有等级？", "清除下载的等级", "确实要清除下载的所有等级？", "选择等级", "选项", "关于", "游戏名称: 斯皮尔伯格炸弹方块~容量: %2K~版本号: %1~发行商：星河互娱~提供商：Zentra~客服电话：010－55501234~客服信箱：service@xinghe.example~公司网站：www.xinghe.example", "教程", "等级", (DeviceConfig.hasNumberKeys ? "按 中间键/5 继续" : "按 中间键"), "下一级", "标准等级", "定制等级", "下载的等级", "正在加载...", "金", "银", "铜", "您", "赢了", "输了", "回放", (DeviceConfig.hasNumberKeys ? "中间键/5 键- 跳过" : "中间键 - 跳过"), "更多游戏", "恭喜，您在各个级别中均赢得了金杯。~~您的游戏球将呈现新的面孔!", "恭喜，您已完成了 斯皮尔伯格炸弹方块!~~感谢您参与游戏。", "欢迎使用 斯皮尔伯格炸弹方块!~~以下教程等级将帮助您了解游戏的基本控制，同时还介绍基本得分魔块。", "屏幕最上端将出现两个图标。", "此图标显示通关可射击的总次数。", "此图标显示当前得分。开始某一级别之前，请留意需要的金币数。", "星形魔块是 斯皮尔伯格炸弹方块 的基本得分魔块。让星形魔块退出游戏即可得分。", "共有两种星形魔块。~蓝星魔块价值 1 分。", "金星魔块价值 2 分。", "应避免让骷髅魔块退出游戏。每次骷髅魔块退出游戏，您都要被扣分。", "共有两种骷髅魔块。~红色骷髅魔块扣 1 分。", "黑色骷髅魔块扣 2 分。", "使用方向键来移动目标十字。~将十字移到灰显目标。按 中间键" + (DeviceConfig.hasNumberKeys ? "/5 键" : "") + "朝蓝星魔块的边沿射球，使之退出游戏。", "按住 中间键" + (DeviceConfig.hasNumberKeys ? "/5 键" : "") + "提升射击力度。~ 用力朝骷髅魔块的侧面射击，使之将蓝星魔块撞出。", "一箭双雕。~~将目标十字瞄准相连的魔块之间。~用力将他们射出平台。", "射击魔块堆叠。~将十字瞄准相连魔块的角。大力将两个魔块射出游戏。", "恭喜，您已完成了基本教程!继续等级 1-1。", "恭喜，您已开启了进入高级等级游戏的大门。每级将解锁两种新的魔块。", "恭喜，您已解锁了 斯皮尔伯格炸弹方块 的挑战级。完成这些等级即可成为游戏大师!", "等级编辑器", "等级编辑器", "新建", "加载", "保存", "删除", "选择背景", "得分魔块", "炸弹", "箭头魔块", "关口", "磁铁", "测试", "选择魔块", "新增魔块", "挑选魔块", "移动魔块", "得分魔块", "炸弹", "箭头魔块", "关口", "磁铁", "其他", "岛屿", "主题", "金星", "蓝星", "黑色骷髅", "红色骷髅", "组合星形 1", "组合星形 2", "额外射击", "炸弹", "定时炸弹", "化学品", "左箭头", "右箭头", "向下箭头", "向上箭头", "关口 1", "关口 2", " + 磁铁", " - 磁铁", "金属铸造器", "魔鬼魔块", "人物魔块", "冰块", "冰裂", "弹簧", "岛屿 L.", "岛屿 M", "岛屿 R", "提基", "西方", "鬼魂出没", "中世纪", "现代", "* - 移动", "# - 删除", "中间键" + (DeviceConfig.hasNumberKeys ? "/5 键" : "") + " - 摆放", "* - 取消", "设置射击", "测试结果", "再次测试", "继续编辑", "编辑器主视窗", "选择名称", "输入等级名。", "覆盖数据。是否继续？", "删除数据。是否继续？", "达到的最高魔块数。无法再新增魔块。", "关口必需成对放置。", "警告：益智游戏分值无效。益智游戏分值必须大于零。", "警告：益智游戏分值无效。益智游戏最上层必须为金，而最下层则必须为铜。", "必须输入名称。", "益智游戏名称不得超过 16 个字符。", "警告：您尚有未保存的数据。依然退出？", "在线", "在线", "搜索", "游戏", "得分", "上传", "最新", "排名最高", "最受欢迎", "任意益智游戏", "用户", "下载等级？", "正登录...", "正连接...", "正处理...", "等级上传成功。", "等级上传失败。", "等级以前上传过。", "请评定此等级。", "好！", "坏", "名字已存在。", "等级已存在。", "登录", "注册", "是", "否", "此益智游戏已被评定。", "益智游戏名被拒绝。请重新输入益智游戏名。", "用户名被拒绝。请改用其他名称。", "用户帐号无效。请重新注册。", "与服务器的通讯中断。", "益智游戏名已存在。请重新输入益智游戏名。", "益智游戏已上传。请新建益智游戏供上传。", "帐号已存在。请登录，或新建帐号。", "请正确填写各个字段。", "用户名无效。名字须为 4 - 12 个字符，且不得空格。", "密码无效。密码须包含 4 -16 个字符。", "电子邮件无效。请重新输入电子邮件地址。", "电子邮件已存在。请改用其他电子邮件地址。", "用户名已存在。请改用其他用户名。", "您尚未注册帐号。请新建帐号。", "生日无效。请采用 YYYY/MM/DD 格式。", "益智游戏射击次数无效。益智游戏射击次数须大于零。", "益智游戏分值无效。益智游戏分值必须大于零，最上层必须为金，而最下层则必须为铜。", "益智游戏 ID 无效。", "益智游戏名无效。", "搜索的益智游戏号无效。\t", "提交的益智游戏评定无效。", "找不到任何连接", "如果已注册过一款 Zentra 产品，您就可登录 斯皮尔伯格炸弹方块。", "登录", "创建 Zentra 帐号", "密码：", "斯皮尔伯格炸弹方块 用户名:", "电子邮件：", "同意", "您必须注册或登录，才能完全访问所有在线功能。", "手机:", "输入您的电子邮件地址以登录。", "输入密码。", "密码有误~~请再试。", "忘了密码?单击“重设密码”，系统就会将如何重设密码的说明发送至如下地址:", "重设密码", "将重设密码的说明发送至:", "您已登录!", "抱歉，找不到采用该电子邮件地址的帐号。~~继续注册", "继续注册", "我接受 privacy.zentra.example 和 terms.zentra.example 上的 Zentra 隐私政策及服务条款。", "我接受 privacy.zentra.example 和 terms.zentra.example 上的 Zentra 隐私政策及服务条款，并同意本人的个人信息将依照 Zentra 在线隐私策略，保存到美国。", "不同意", "抱歉，您须接受“服务条款”才能注册。", "请输入您的出生日期(YYYY/MM/DD):", "抱歉，您不符合注册标准。", "请用电子邮件与我联络，提供有关 Zentra 产品、新闻和活动的信息。", "注册成功！我们正在让您登录 斯皮尔伯格炸弹方块。", "帮助", "帮助文字", "帮助", "游戏控制~~向上 - 向上键" + (DeviceConfig.hasNumberKeys ? "/2 键" : "") + "~向下 - 向下键" + (DeviceConfig.hasNumberKeys ? "/8 键" : "") + "~向左 - 向左键" + (DeviceConfig.hasNumberKeys ? "/4 键" : "") + "~向右 - 向右键" + (DeviceConfig.hasNumberKeys ? "/6 键" : "") + "~~射击 - 中间键" + (DeviceConfig.hasNumberKeys ? "/5 键" : "") + "~~射击力度 - 按住 中间键" + (DeviceConfig.hasNumberKeys ? "/5 键" : "") + "提升射击力度。~释放 中间键" + (DeviceConfig.hasNumberKeys ? "/5 键" : "") + "射击。~~其他~~暂停菜单-" + (Painter.swapSoftKeys ? "左" : "右") + "软键", "游戏~玩家必须在有限的射击中将星形魔块撞出游戏板得分，同时还应避开骷髅魔块。特殊魔块类型可制造连锁反应，如激活恰当，将协助玩家得分。", "游戏模式~~单玩家~过关斩将，解锁高级魔块类型。一旦解锁新的魔块类型，玩家即可在定制等级中使用。", "魔块类型~~星形魔块~将星形魔块撞出游戏板，玩家即可得分。~蓝星 = 1 分~金星 = 2 分~~骷髅魔块~将骷髅魔块撞出游戏板，玩家将被扣分。~红色骷髅魔块  = -1 分~黑色骷髅魔块  = -2 分~~炸弹魔块~炸弹魔块碰上游戏球、其他魔块或炸弹就会爆炸。爆炸物会让附近的魔块飞起来。~~箭头魔块~箭头魔块碰上游戏球、其他魔块或炸弹就会沿箭头方向移动。箭头魔块被多次碰撞就会激活与去激。~~关口~关口应成对设置，采用远距传物方式把经过他们的魔块从一个关口传输到另一个关口。~~磁铁魔块~磁铁魔块依据磁铁极性，吸引或排斥其他魔块。~正极 (+) 磁铁吸引~负极 (-) 磁铁排斥~~化学魔块~化学魔块在彼此相撞之前无毒。化学魔块一旦彼此接触，就会爆炸。~~定时炸弹~定时炸弹在碰上游戏球、其他魔块或炸弹后，就会倒计时，并很快爆炸。爆炸物会让附近的魔块飞起来。~~弹簧魔块~弹簧魔块会将落到上面的魔块高高地弹入空中。~~人物魔块~玩家须确保人物魔块不会跌出游戏板，同时还要保证他们远离爆炸及其他危险。如损失人物魔块，玩家将被扣 2 分。~~魔鬼魔块~魔鬼魔块如直接撞上爆炸物或被爆炸波及，就会从游戏中消失。~~组合星形~应成对设置。如彼此相撞，玩家即得 4 分，且魔块退出游戏。~~冰块魔块~冰块魔块如直接撞上爆炸物或被爆炸波及，就会破裂，最终变为碎末。~~额外射击魔块~此魔块的标志就是其中撞有一个游戏球，如果被撞出游戏区域，即可获得额外的射击次数。", "星形魔块~将星形魔块撞出游戏板，玩家即可得分。~蓝星 = 1 分~金星 = 2 分", "骷髅魔块~将骷髅魔块撞出游戏板，玩家将被扣分。~红色骷髅魔块  = -1 分~黑色骷髅魔块  = -2 分", "炸弹魔块~炸弹魔块碰上游戏球、其他魔块或炸弹就会爆炸。爆炸物会让附近的魔块飞起来。", "箭头魔块~箭头魔块碰上游戏球、其他魔块或炸弹就会沿箭头方向移动。箭头魔块被多次碰撞就会激活与去激。", "关口~关口应成对设置，采用远距传物方式把经过他们的魔块从一个关口传输到另一个关口。", "磁铁魔块~磁铁魔块依据磁铁极性，吸引或排斥其他魔块。~正极 (+) 磁铁吸引~负极 (-) 磁铁排斥", "化学魔块~化学魔块在彼此相撞之前无毒。化学魔块一旦彼此接触，就会爆炸。", "定时炸弹~定时炸弹在碰上游戏球、其他魔块或炸弹后，就会倒计时，并很快爆炸。爆炸物会让附近的魔块飞起来。", "弹簧魔块~弹簧魔块会将落到上面的魔块高高地弹入空中。", "人物魔块~玩家须确保人物魔块不会跌出游戏板，同时还要保证他们远离爆炸及其他危险。如损失人物魔块，玩家将被扣 2 分。", "魔鬼魔块~魔鬼魔块如直接撞上爆炸物或被爆炸波及，就会从游戏中消失。", "组合星形~应成对设置。如彼此相撞，玩家即得 4 分，且魔块退出游戏。", "冰块魔块~冰块魔块如直接撞上爆炸物或被爆炸波及，就会破裂，最终变为碎末。", "额外射击魔块~此魔块的标志就是其中撞有一个游戏球，如果被撞出游戏区域，即可获得额外的射击次数。", "", "", "选择菜单~~向上浏览魔块类型 - 向上键" + (DeviceConfig.hasNumberKeys ? "/2 键" : "") + "~向下浏览魔块类型 - 向下键" + (DeviceConfig.hasNumberKeys ? "/8 键" : "") + "~选择左边魔块 - 向左键" + (DeviceConfig.hasNumberKeys ? "/4 键" : "") + "~选择右边魔块 - 向左键" + (DeviceConfig.hasNumberKeys ? "/6 键" : "") + "~游戏舞台切换 - 游戏舞台软键~选择魔块 - 中间键" + (DeviceConfig.hasNumberKeys ? "/5 键" : ""), "游戏舞台~~选择上移 - 向上键/2 键~选择下移 - 向下键" + (DeviceConfig.hasNumberKeys ? "/8 键" : "") + "~选择左移 - 向左键" + (DeviceConfig.hasNumberKeys ? "/4 键" : "") + "~选择右移 - 向左键" + (DeviceConfig.hasNumberKeys ? "/6 键" : "") + "~放置魔块 - 中间键" + (DeviceConfig.hasNumberKeys ? "/5 键" : "") + "~ 选择菜单切换 - 选择菜单软键", "移动设定好的魔块。~. 请选择菜单切换至游戏舞台~2. 突出显示目标魔块~3. 按 * 键挑选魔块~4. 按 中间键 键" + (DeviceConfig.hasNumberKeys ? "/5 键" : "") + "以放置魔块。", "删除设定好的魔块。~. 请选择菜单切换至游戏舞台~2. 突出显示目标魔块~3. 按 # 键删除魔块", "控件~~向上浏览 - 向上键/2 键~向下浏览 - 向下键/8 键~选择 - 中间键" + (DeviceConfig.hasNumberKeys ? "/5 键" : "") + "~返回/退出在线 - Return 软键", "在线菜单~~搜索益智游戏~玩家可从网上社区找到并参与包含各种搜索标准的用户定制益智游戏。~~我的最爱~希望保存特定定制等级或等级创作人的玩家可通过此菜单选项实现。~~我的益智游戏~该选项允许玩家浏览自己创建并上传得益智游戏，并链接至等级编辑器。~~排名~可通过该选项实现在线玩家排名。玩家可跟踪顶尖选手得分以及自己的最新排名。", "任意益智游戏", "搜索益智游戏", "我的最爱", "我的益智游戏", "排名", "注册", "以访客身份游戏", "您需要注册才能上传等级或评定其他用户等级。", "益智游戏", "益智游戏制作者", "我创建的益智游戏", "新建益智游戏", "益智游戏统计", "玩益智游戏", "评定此益智游戏:", "添至益智游戏收藏夹", "添至创作者收藏夹", "新增功能", "火爆功能", "按名称搜索", "按名称搜索", "按益智游戏搜索", "输入益智游戏名：", "输入玩家名：", "下 10 个记录\t", "此时没有任何益智游戏或用户。请再搜索。", "SimCity™ 社会", "Tetris®", "被阻挡", "自建城市!", "演奏全球轰动的曲目!", "快节奏益智游戏，其乐无穷!", "单击下面的链接，获取各款 Zentra 最新手机游戏!", "更多 Zentra 游戏\t", "更多益智游戏", "更多 Sims", "立即购买", "后退", "选择", "您将退出游戏。肯定吗？\t", "是", "否", "访问 www.zentra.example，获取更多的 Zentra 手机游戏！", "Zentra", "更多游戏", "抱歉，空间不足。~~请删除一些文件后再试。", "此功能需要网络。可能会收取上网费。是否继续？", "可能会收取上网费。是否继续？", "选择背景" };
        // Sized from the index totals, so loadLevelData writes past it if any pack's block count
        // differs from the index.
        levelData = new int[runningOffset];
        return true;
    }

    /**
     * Reads "<name>.<suffix>" for each indexed file, checks its pack header, and copies
     * blockCounts[i] big-endian ints from offset 5 into levelData one after another. Stops and
     * returns false at the first missing or invalid pack, leaving the words already copied from
     * earlier files in place.
     */
    public static boolean loadLevelData(String suffix) {
        int dataIndex = 0;
        for (int fileIndex = 0; fileIndex < fileCount; fileIndex++) {
            byte[] data = readResource(new StringBuffer().append(fileNames[fileIndex]).append(".").append(suffix).toString());
            if (null == data)
                return false;
            if (false == checkHeader(data, packFileType, fileVersion))
                return false;
            int offset = 5;
            for (int block = 0; block < blockCounts[fileIndex]; block++) {
                levelData[dataIndex] = readInt(data, offset);
                offset += 4;
                dataIndex++;
            }
        }
        return true;
    }

    /**
     * Plain lookup into the table built by loadStrings; an id outside the table throws
     * ArrayIndexOutOfBoundsException, and some ids hold empty strings.
     */
    public static String getString(short id) {
        if (localizedStrings[id] != null)
            return localizedStrings[id];
        return localizedStrings[id];
    }

    /**
     * Allocates 16 sheet slots and resets the count, so any sheets loaded earlier are dropped; the
     * argument does not change the capacity.
     */
    public static boolean initImageSheets(short requested) {
        sheetCapacity = 16;
        sheetImages = new Image[sheetCapacity];
        sheetSrcX = new short[sheetCapacity][];
        sheetSrcY = new short[sheetCapacity][];
        frameWidths = new short[sheetCapacity][];
        frameHeights = new short[sheetCapacity][];
        frameOffsetsX = new short[sheetCapacity][];
        frameOffsetsY = new short[sheetCapacity][];
        sheetCount = 0;
        return true;
    }

    /**
     * Layout after the 5-byte header: a format byte that must equal imageFormat, one byte not read
     * here, a name length byte, the name, a 2-byte frame count, then 12 bytes per frame (source x,
     * source y, width, height, draw offset x, draw offset y). The PNG is loaded from
     * "/<name>.png". Returns the new sheet index, or -1 when slots are full or the file or image
     * cannot be loaded.
     */
    public static short loadImageSheet(String path) {
        if (sheetCount >= sheetCapacity)
            return NONE;
        byte[] data;
        if ((data = readResource(path)) == null)
            return NONE;
        if (false == checkHeader(data, imageFileType, imageFileVersion))
            return NONE;
        int nameLength = 0;
        if (imageFormat != data[5])
            return NONE;
        nameLength = data[7];
        String imageName = new String(data, 8, nameLength);
        int offset = 8 + nameLength;
        try {
            // On failure the slot is not counted, so the next successful load reuses it.
            sheetImages[sheetCount] = Image.createImage(new StringBuffer().append('/').append(imageName).append(".png").toString());
        } catch (Exception exception) {
            return NONE;
        }
        short frameCount = readShort(data, offset);
        offset += 2;
        sheetSrcX[sheetCount] = new short[frameCount];
        sheetSrcY[sheetCount] = new short[frameCount];
        frameWidths[sheetCount] = new short[frameCount];
        frameHeights[sheetCount] = new short[frameCount];
        frameOffsetsX[sheetCount] = new short[frameCount];
        frameOffsetsY[sheetCount] = new short[frameCount];
        for (int frame = 0; frame < frameCount; frame++) {
            sheetSrcX[sheetCount][frame] = readShort(data, offset);
            offset += 2;
            sheetSrcY[sheetCount][frame] = readShort(data, offset);
            offset += 2;
            frameWidths[sheetCount][frame] = readShort(data, offset);
            offset += 2;
            frameHeights[sheetCount][frame] = readShort(data, offset);
            offset += 2;
            frameOffsetsX[sheetCount][frame] = readShort(data, offset);
            offset += 2;
            frameOffsetsY[sheetCount][frame] = readShort(data, offset);
            offset += 2;
        }
        // Post-increment returns the index of the sheet just filled, then reserves the next slot.
        return sheetCount++;
    }

    /**
     * Draws a frame at (x, y) plus its stored draw offset, cut to the clip rectangle by moving the
     * source origin and shrinking the size. Each cut on the left or top is added to cutRight or
     * cutBottom too, because those values are subtracted from the full width or height. Example: a
     * 20-wide frame at drawX -5 with clipX 0 draws source columns srcX+5 onward, 15 wide, at x 0.
     */
    public static void drawClippedFrame(Graphics graphics, int clipX, int clipY, int clipWidth, int clipHeight, short sheet, short frame, int x, int y, boolean flipX, boolean flipY) {
        int drawX = x + frameOffsetsX[sheet][frame];
        int drawY = y + frameOffsetsY[sheet][frame];
        int cutLeft = 0;
        int cutTop = 0;
        int cutRight = 0;
        int cutBottom = 0;
        if (drawX + frameWidths[sheet][frame] > clipX + clipWidth)
            cutRight += drawX + frameWidths[sheet][frame] - clipX - clipWidth;
        if (drawX < clipX) {
            cutLeft += clipX - drawX;
            cutRight += clipX - drawX;
            drawX = clipX;
        }
        if (drawY + frameHeights[sheet][frame] > clipY + clipHeight)
            cutBottom += drawY + frameHeights[sheet][frame] - clipY - clipHeight;
        if (drawY < clipY) {
            cutTop += clipY - drawY;
            cutBottom += clipY - drawY;
            drawY = clipY;
        }
        Painter.drawImageClipped(graphics, sheetImages[sheet], drawX, drawY, sheetSrcX[sheet][frame] + cutLeft, sheetSrcY[sheet][frame] + cutTop, frameWidths[sheet][frame] - cutRight, frameHeights[sheet][frame] - cutBottom, false, false);
    }

    public static short getFrameCount(short sheet) {
        // Number of frames is taken from the length of the sheet's source-x array, which
        // loadImageSheet sized to the frame count.
        return (short) sheetSrcX[sheet].length;
    }

    public static short getFrameWidth(short sheet, short frame) {
        return frameWidths[sheet][frame];
    }

    public static short getFrameHeight(short sheet, short frame) {
        return frameHeights[sheet][frame];
    }

    public static final int charWidth(char c) {
        return font.charWidth(c);
    }

    /**
     * A length from 0 up to string.length() - 1 measures that prefix; a negative length, or one at
     * least the string length, measures the whole string, which is why callers pass -1 for a full
     * width.
     */
    public static final int textWidthPrefix(String string, int length) {
        if (0 <= length && length < string.length())
            return font.substringWidth(string, 0, length);
        return font.stringWidth(string);
    }

    /**
     * Anchor bits: 0x20 raises y by half the font height for vertical centring, 0x40 raises it by
     * the full height for bottom alignment, 2 centres horizontally, 4 right-aligns, and otherwise
     * the text is left-aligned with its top at y. Always returns 0.
     */
    public static int drawAlignedString(Graphics graphics, String string, int x, int y, int anchor) {
        if (0 != (0x20 & anchor))
            y -= font.getHeight() >> 1;
        else if (0 != (0x40 & anchor))
            y -= font.getHeight();
        // Sets white before each draw, so any colour the caller set is replaced.
        graphics.setColor(16777215);
        if (0 != (2 & anchor))
            graphics.drawString(string, x, y, Graphics.HCENTER | Graphics.TOP);
        else if (0 != (4 & anchor))
            graphics.drawString(string, x, y, Graphics.RIGHT | Graphics.TOP);
        else
            graphics.drawString(string, x, y, Graphics.LEFT | Graphics.TOP);
        return 0;
    }

    public static final int drawCharAt(Graphics graphics, char c, int x, int y) {
        // Anchor 0 is treated by MIDP as top-left. Returning the advance width lets drawCharPicker
        // place the next character.
        graphics.drawChar(c, x, y, 0);
        return font.charWidth(c);
    }

    public static int getFontHeight() {
        return font.getHeight();
    }

    /**
     * Copies string into result if it fits in maxWidth. Otherwise it adds characters while the
     * current width plus the next character stays within maxWidth minus the suffix width, then
     * appends the suffix. With maxWidth 50 and a suffix 9 pixels wide, text fills at most 41
     * pixels. The prefix is measured again on every pass.
     */
    public static void truncateText(String string, StringBuffer result, int maxWidth, String suffix) {
        result.delete(0, result.length());
        int length = string.length();
        if (textWidthPrefix(string, length) <= maxWidth)
            result.append(string);
        else {
            int suffixWidth = 0;
            if (null != suffix)
                suffixWidth = textWidthPrefix(suffix, -1);
            int available = maxWidth - suffixWidth;
            for (int index = 0; index < length; index++) {
                int width = textWidthPrefix(result.toString(), result.length());
                char c = string.charAt(index);
                if (width + font.charWidth(c) > available)
                    break;
                // Inserting at the current length is the same as appending.
                result.insert(result.length(), string.charAt(index));
            }
            if (null != suffix)
                result.append(suffix);
        }
    }

    /**
     * Always allocates 10 animation slots and resets the count, whatever capacity is passed;
     * earlier animations are dropped.
     */
    public static boolean initAnimSlots(byte capacity) {
        animFrameTicks = new short[10];
        animFrameIds = new short[10][];
        animOffsetsX = new short[10][];
        animOffsetsY = new short[10][];
        animPlayState = new short[10][2];
        animSlotCapacity = 10;
        animSlotCount = 0;
        return true;
    }

    /**
     * Layout after the 5-byte header: a 4-byte total duration, a 2-byte frame count, then 6 bytes
     * per frame (sheet frame id, offset x, offset y). Returns the slot index, or -1 when slots are
     * full or the file is missing or has a bad header.
     */
    public static short loadAnimation(String path) {
        if (animSlotCount >= animSlotCapacity)
            return NONE;
        byte[] data = readResource(path);
        if (null == data)
            return NONE;
        if (false == checkHeader(data, spriteFileType, spriteFileVersion))
            return NONE;
        int offset = 5;
        int duration = readInt(data, 5);
        offset += 4;
        short frameCount = readShort(data, 9);
        offset += 2;
        // Ticks per frame are the duration divided by frameCount * 66, the same 66 that
        // drawTextBox adds to its timers per call. Example: 660 over 5 frames gives 660 / 330 = 2
        // ticks per frame. Integer division can give 0 for short durations, and a frame count of 0
        // throws ArithmeticException.
        animFrameTicks[animSlotCount] = (short) (duration / (frameCount * 66));
        animPlayState[animSlotCount][0] = 0;
        animPlayState[animSlotCount][1] = 0;
        animFrameIds[animSlotCount] = new short[frameCount];
        animOffsetsX[animSlotCount] = new short[frameCount];
        animOffsetsY[animSlotCount] = new short[frameCount];
        for (short frame = 0; frame < frameCount; frame++) {
            animFrameIds[animSlotCount][frame] = readShort(data, offset);
            offset += 2;
            animOffsetsX[animSlotCount][frame] = readShort(data, offset);
            offset += 2;
            animOffsetsY[animSlotCount][frame] = readShort(data, offset);
            offset += 2;
        }
        return animSlotCount++;
    }

    /**
     * Total ticks in one cycle, for example 2 ticks per frame times 5 frames gives 10.
     */
    public static short getAnimLength(short anim) {
        return (short) (animFrameTicks[anim] * animFrameIds[anim].length);
    }

    /**
     * Advances the slot's shared play state by one tick and returns the ticks elapsed in the
     * cycle. Every caller that uses the same slot moves the same state. With 2 ticks per frame and
     * 5 frames, state (1, 4) becomes (0, 0) after the frame wraps, and the result is 0. With 0
     * ticks per frame the frame advances on every call.
     */
    public static short advanceAnimFrame(short anim) {
        short[] state = animPlayState[anim];
        state[0]++;
        if (animFrameTicks[anim] <= state[0]) {
            state[0] = 0;
            state[1]++;
            if (animFrameIds[anim].length <= state[1])
                state[1] = 0;
        }
        return (short) (state[1] * animFrameTicks[anim] + state[0]);
    }

    /**
     * A non-negative time picks the frame from time alone: (time % length) * frames / length, so
     * with length 10, 5 frames and time 13 the frame is 3 * 5 / 10 = 1. A negative time uses the
     * frame stored by advanceAnimFrame. The sheet frame is drawn through drawClippedFrame at the
     * per-frame offset.
     */
    public static void drawAnimFrame(Graphics graphics, int clipX, int clipY, int clipWidth, int clipHeight, short anim, short sheet, int time, int x, int y) {
        if (-1 == sheet)
            return;
        short frame;
        if (-1 < time)
            frame = (short) (time % getAnimLength(anim) * animFrameIds[anim].length / getAnimLength(anim));
        else
            frame = animPlayState[anim][1];
        drawClippedFrame(graphics, clipX, clipY, clipWidth, clipHeight, sheet, animFrameIds[anim][frame], x + animOffsetsX[anim][frame], y + animOffsetsY[anim][frame], false, false);
    }

    public static void scrollUp() {
        // Clamps at the first line.
        if (--scrollLine < 0)
            scrollLine = 0;
    }

    public static void scrollDown() {
        // Clamps so the last visible line is the last text line. With 10 lines and 4 visible,
        // moving down from 6 gives 7, 7 + 4 > 10, so it returns to 6.
        if (++scrollLine + visibleLineCount > textLineCount)
            scrollLine = (short) (textLineCount - visibleLineCount);
    }

    public static boolean canScrollUp() {
        if (scrollLine == 0)
            return false;
        return true;
    }

    public static boolean canScrollDown() {
        // Uses != rather than <, so it reports true whenever the window does not end exactly at
        // the last line.
        if (scrollLine + visibleLineCount != textLineCount)
            return true;
        return false;
    }

    /**
     * Sets the size on every call, but the line table and buffer are allocated only once, so
     * repeat calls keep them. The 120 entries limit wrapped text to 119 lines.
     */
    public static boolean initTextArea(short width, short height, short reserved) {
        setAreaSize(width, height);
        if (null != lineStarts)
            return true;
        lineBuffer = new StringBuffer(64);
        lineStarts = new int[120];
        lineStartCount = 0;
        return true;
    }

    public static void setAreaSize(short width, short height) {
        areaWidth = width;
        areaHeight = height;
    }

    public static void setTextAlignment(byte alignment) {
        textAlignment = alignment;
    }

    // Splits the text into lines at '~' or when the area width is reached.
    public static boolean setWrappedText(String string) {
        // lineStarts keeps the start index of each line plus a closing end index, so the line
        // count is lineStartCount - 1.
        short maxWidth = areaWidth;
        // Only the area width at the time of this call is used; a later setAreaSize does not
        // re-wrap existing text.
        int index = 0;
        boolean ok = false;
        lineStartCount = 0;
        // The first line always starts at index 0; this fails only when the table has no room.
        if (appendLineStart(0)) {
            int lineWidth = 0;
            while (string.length() > index) {
                char c;
                // A '~' forces a break. The new line starts after it, and the '~' stays at the end
                // of the previous line's range, where drawTextWithIcons trims it.
                if ((c = string.charAt(index)) == '~') {
                    lineWidth = 0;
                    if (!appendLineStart(++index)) {
                        ok = false;
                        break;
                    }
                } else if ((lineWidth += font.charWidth(c)) >= maxWidth) {
                    lineWidth = 0;
                    if (!appendLineStart(index)) {
                        ok = false;
                        break;
                    }
                } else
                    index++;
            }
            // Records the closing end index, the string length, which lets the last line's length
            // be worked out as a difference.
            ok = appendLineStart(index);
        }
        text = null;
        // The string itself is kept, not a copy, and drawTextWithIcons reads it through
        // lineStarts.
        text = string;
        textLineCount = lineStartCount;
        // One less than the number of entries, because the last entry only closes the final line.
        textLineCount--;
        // textBlockHeight is the full text height. When the text is taller than the area, it is
        // reduced to the height of the whole lines that fit.
        textBlockHeight = (short) (textLineCount * lineHeight);
        visibleLineCount = textLineCount;
        // Every new text starts scrolled to the top.
        scrollLine = 0;
        if (textBlockHeight > areaHeight) {
            // Only whole lines are counted as visible. If lineHeight were 12 and areaHeight 50, 4
            // lines would show and textBlockHeight would be 48.
            visibleLineCount = (short) (areaHeight / lineHeight);
            textBlockHeight = (short) (visibleLineCount * lineHeight);
        }
        return ok;
    }

    public static short getAreaHeight() {
        return areaHeight;
    }

    public static short getTextBlockHeight() {
        return textBlockHeight;
    }

    public static short getLineHeight() {
        return lineHeight;
    }

    /**
     * Draws at horizontal position 4 with no image, so any %i marker lines are printed as plain
     * text.
     */
    public static void drawTextWithIcons(Graphics graphics, short x, short y) {
        drawTextWithIcons(graphics, (short) 4, y, null);
    }

    /**
     * Draws visible lines from scrollLine to scrollLine + visibleLineCount, placing the block
     * vertically by the high nibble of textAlignment and each line horizontally by the low nibble.
     * A line that begins with a %i marker is replaced by the image when one is passed, and the
     * lines it covers are skipped.
     */
    public static void drawTextWithIcons(Graphics graphics, short x, short y, Image image) {
        if (textLineCount >= 0) {
            int horizontalAlign = textAlignment & 0xf;
            int verticalAlign = textAlignment & 0xf0;
            short height = areaHeight;
            short textHeight = textBlockHeight;
            short top;
            switch (verticalAlign) {
                case 32:
                    // Centres the block in the area: with height 60 and textHeight 36, top is y +
                    // 12.
                    top = (short) ((height - textHeight >> 1) + y);
                    break;
                // Top alignment applies only when the text fits; otherwise it falls into the
                // bottom case, which also uses y when the text does not fit.
                case 16:
                    if (textHeight < height) {
                        top = y;
                        break;
                    }
                    // falls through
                case 64:
                    if (textHeight < height)
                        top = (short) (y + height - textHeight);
                    else
                        top = y;
                    break;
                default:
                    top = y;
                    break;
            }
            int lineY = top;
            int endLine = scrollLine + visibleLineCount;
            for (int line = scrollLine; line < endLine; line++) {
                int start = lineStarts[line];
                int length = lineStarts[line + 1] - start;
                // A trailing space or '~' is dropped from the drawn line; soft breaks keep a space
                // at the end of a line and hard breaks keep the tilde.
                if (' ' == text.charAt(start + length - 1) || '~' == text.charAt(start + length - 1))
                    length--;
                // Empty lines still use up one line height, so blank '~~' gaps keep their spacing.
                if (length <= 0)
                    lineY += lineHeight;
                else if (null == image || '%' != text.charAt(start) || 'i' != text.charAt(start + 1)) {
                    lineBuffer.delete(0, lineBuffer.length());
                    lineBuffer.append(text.substring(start, start + length));
                    // Leading spaces are stripped before measuring, so alignment uses only the
                    // visible text. A line made only of spaces is left empty.
                    while (0 < lineBuffer.length() && lineBuffer.charAt(0) == ' ')
                        lineBuffer.delete(0, 1);
                    short width = areaWidth;
                    short lineWidth = (short) textWidthPrefix(lineBuffer.toString(), -1);
                    short lineX;
                    switch (horizontalAlign) {
                        case 2:
                            lineX = (short) ((width - lineWidth >> 1) + x);
                            break;
                        case 4:
                            lineX = (short) (width - lineWidth + x);
                            break;
                        default:
                            lineX = x;
                            break;
                    }
                    // Anchor 0 draws the line with its top-left at (lineX, lineY), in the white
                    // that drawAlignedString sets.
                    drawAlignedString(graphics, lineBuffer.toString(), lineX, lineY, 0);
                    lineY += lineHeight;
                } else {
                    // "%iN" marks the N-th text line covered by the inline image
                    char c = text.charAt(start + 2);
                    // Only one digit after "%i" is read, which is the marker index placed by
                    // insertImageMarkers.
                    if ('0' <= c && '9' >= c) {
                        // Number of lines the image covers, rounded up: an image 30 high with
                        // lineHeight 12 covers 3 lines.
                        int imageLines = image.getHeight() / lineHeight;
                        if (0 < image.getHeight() % lineHeight)
                            imageLines++;
                        int markerIndex = Integer.parseInt(text.substring(start + 2, start + 3));
                        // Moving the image up by markerIndex lines means that whichever marker
                        // line is first on screen after scrolling still places the image where its
                        // %i0 line would be. Starting on %i1 at lineY = y puts the image top at y
                        // - lineHeight, and the top cut below then trims it.
                        int imageY = lineY - lineHeight * markerIndex;
                        int imageX = x;
                        if (0 != (horizontalAlign & 0x2))
                            imageX += areaWidth - image.getWidth() >> 1;
                        else if (0 != (horizontalAlign & 0x4))
                            imageX += areaWidth - image.getWidth();
                        int cutLeft = 0;
                        int cutTop = 0;
                        int cutRight = 0;
                        int cutBottom = 0;
                        // Same trimming as drawClippedFrame, but against the text area: cuts on
                        // the left or top shift the source origin and also count against the width
                        // or height.
                        if (imageX + image.getWidth() > x + areaWidth)
                            cutRight += imageX + image.getWidth() - x - areaWidth;
                        if (imageX < x) {
                            cutLeft += x - imageX;
                            cutRight += x - imageX;
                            imageX = x;
                        }
                        if (imageY + image.getHeight() > y + areaHeight)
                            cutBottom += imageY + image.getHeight() - y - areaHeight;
                        if (imageY < y) {
                            cutTop += y - imageY;
                            cutBottom += y - imageY;
                            imageY = y;
                        }
                        Painter.drawImageClipped(graphics, image, imageX, imageY, cutLeft, cutTop, image.getWidth() - cutRight, image.getHeight() - cutBottom, false, false);
                        // Skips the remaining marker lines the image covers; the loop's own
                        // increment skips one more. With 3 image lines and marker 1, line moves on
                        // by 1 plus the increment, passing %i2, and lineY moves down 2 lines.
                        line += imageLines - markerIndex - 1;
                        lineY += (imageLines - markerIndex) * lineHeight;
                    }
                }
            }
        }
    }

    /**
     * Returns false once all 120 entries are used, which setWrappedText reports as failure.
     */
    private static boolean appendLineStart(int start) {
        if (lineStartCount >= lineStarts.length)
            return false;
        lineStarts[lineStartCount] = start;
        lineStartCount++;
        return true;
    }

    /**
     * Replaces the first "%<code>" with value. Exactly two characters are deleted, so the
     * replacement lines up only for single-digit codes. Returns false when the code is not
     * present.
     */
    public static boolean replacePercentCode(StringBuffer buffer, int code, String value) {
        String key = new StringBuffer().append("%").append(code).toString();
        String content = buffer.toString();
        int index;
        if ((index = content.indexOf(key)) == -1)
            return false;
        buffer.delete(index, index + 2);
        buffer.insert(index, value);
        return true;
    }

    // Puts the "%i" marker on its own line and adds one numbered marker per extra line the image covers.
    public static boolean insertImageMarkers(StringBuffer buffer, Image image, int rowHeight) {
        if (null == image)
            return false;
        String marker = "%i";
        String content = buffer.toString();
        int index;
        if ((index = content.indexOf(marker)) == -1)
            return false;
        // Ceiling of image height over rowHeight; rowHeight must equal lineHeight for
        // drawTextWithIcons to count the same number of lines.
        int lines = image.getHeight() / rowHeight;
        if (0 < image.getHeight() % rowHeight)
            lines++;
        // Example: "ab%icd" with an image 3 lines tall becomes "ab~%i0~%i1~%i2~cd". The tilde
        // before the marker puts it on its own line, and index + 3 points just past the original
        // "%i".
        buffer.insert(index, '~');
        index += 3;
        buffer.insert(index++, '0');
        buffer.insert(index++, '~');
        for (int extra = 1; extra < lines; extra++) {
            buffer.insert(index++, '%');
            buffer.insert(index++, 'i');
            // insert(int, int) writes extra as decimal text, so each marker carries its line
            // number.
            buffer.insert(index++, extra);
            buffer.insert(index++, '~');
        }
        return true;
    }

    /**
     * Picks a multi-tap set for a key code equal to a digit character or '#'. Mode 0 uses
     * lower-case sets for keys 2 to 9, mode 3 uses digit-only sets for keys 0 to 9, and everything
     * else, including mode 1, uses the upper-case sets. Keys with no entry give null, which
     * handleKey treats as no input.
     */
    private static char[] lookupKeyChars(int key, byte mode) {
        char[] chars = null;
        if (0 == mode) {
            if (key >= 50 && key <= 57)
                chars = (char[]) lowerKeyChars.get(new Integer(key));
            else
                chars = (char[]) normalKeyChars.get(new Integer(key));
        } else if (3 == mode) {
            if (key >= 48 && key <= 57)
                chars = (char[]) digitKeyChars.get(new Integer(key));
            else
                chars = (char[]) normalKeyChars.get(new Integer(key));
        } else
            chars = (char[]) normalKeyChars.get(new Integer(key));
        return chars;
    }

    /**
     * Creates three empty boxes of capacity 48, all given the same visible width, and resets the
     * cursor and multi-tap state. Text is capped at 48 characters and a pending character commits
     * after 1200 ms. A cursor colour of -1 has all 24 colour bits set, so setColor draws it white.
     */
    public static final boolean initTextInput(byte mode, short length, short width) {
        blinkPeriod = 1200;
        textBoxCount = 3;
        activeBox = 0;
        cursorPos = 0;
        cursorMode = 0;
        lastKey = -1;
        cursorColor = -1;
        maxTextLength = 48;
        textBoxes = new StringBuffer[textBoxCount];
        textBoxViews = new StringBuffer[textBoxCount];
        boxWidths = new short[textBoxCount];
        boxVisibleStart = new short[textBoxCount];
        boxVisibleEnd = new short[textBoxCount];
        for (int box = 0; box < textBoxCount; box++) {
            textBoxes[box] = new StringBuffer(48);
            textBoxViews[box] = new StringBuffer(48);
            boxWidths[box] = width;
            boxVisibleStart[box] = 0;
            boxVisibleEnd[box] = 0;
        }
        normalKeyChars = new Hashtable(11);
        lowerKeyChars = new Hashtable(8);
        digitKeyChars = new Hashtable(9);
        boolean ok = true;
        if (null != normalKeyChars && null != lowerKeyChars && null != digitKeyChars) {
            // Multi-tap character sets keyed by key code
            char[] key1Chars = new char[12];
            key1Chars[0] = '1';
            key1Chars[1] = '.';
            key1Chars[2] = ',';
            key1Chars[3] = '-';
            key1Chars[4] = '_';
            key1Chars[5] = '?';
            key1Chars[6] = '!';
            key1Chars[7] = '@';
            key1Chars[8] = ':';
            key1Chars[9] = ';';
            key1Chars[10] = '(';
            key1Chars[11] = ')';
            normalKeyChars.put(new Integer(49), key1Chars);
            char[] key2Chars = new char[4];
            key2Chars[0] = 'A';
            key2Chars[1] = 'B';
            key2Chars[2] = 'C';
            key2Chars[3] = '2';
            normalKeyChars.put(new Integer(50), key2Chars);
            char[] key3Chars = new char[4];
            key3Chars[0] = 'D';
            key3Chars[1] = 'E';
            key3Chars[2] = 'F';
            key3Chars[3] = '3';
            normalKeyChars.put(new Integer(51), key3Chars);
            char[] key4Chars = new char[4];
            key4Chars[0] = 'G';
            key4Chars[1] = 'H';
            key4Chars[2] = 'I';
            key4Chars[3] = '4';
            normalKeyChars.put(new Integer(52), key4Chars);
            char[] key5Chars = new char[4];
            key5Chars[0] = 'J';
            key5Chars[1] = 'K';
            key5Chars[2] = 'L';
            key5Chars[3] = '5';
            normalKeyChars.put(new Integer(53), key5Chars);
            char[] key6Chars = new char[4];
            key6Chars[0] = 'M';
            key6Chars[1] = 'N';
            key6Chars[2] = 'O';
            key6Chars[3] = '6';
            normalKeyChars.put(new Integer(54), key6Chars);
            char[] key7Chars = new char[5];
            key7Chars[0] = 'P';
            key7Chars[1] = 'Q';
            key7Chars[2] = 'R';
            key7Chars[3] = 'S';
            key7Chars[4] = '7';
            normalKeyChars.put(new Integer(55), key7Chars);
            char[] key8Chars = new char[4];
            key8Chars[0] = 'T';
            key8Chars[1] = 'U';
            key8Chars[2] = 'V';
            key8Chars[3] = '8';
            normalKeyChars.put(new Integer(56), key8Chars);
            char[] key9Chars = new char[5];
            key9Chars[0] = 'W';
            key9Chars[1] = 'X';
            key9Chars[2] = 'Y';
            key9Chars[3] = 'Z';
            key9Chars[4] = '9';
            normalKeyChars.put(new Integer(57), key9Chars);
            // '#' produces only a space; with one candidate, handleKey commits it at once.
            char[] hashChars = new char[1];
            hashChars[0] = ' ';
            normalKeyChars.put(new Integer(35), hashChars);
            // Keys 1, 0 and '#' have no lower-case entry, so lower-case mode falls back to these
            // sets for them.
            char[] key0Chars = new char[2];
            key0Chars[0] = '+';
            key0Chars[1] = '0';
            normalKeyChars.put(new Integer(48), key0Chars);
            char[] key2Lower = new char[4];
            key2Lower[0] = 'a';
            key2Lower[1] = 'b';
            key2Lower[2] = 'c';
            key2Lower[3] = '2';
            lowerKeyChars.put(new Integer(50), key2Lower);
            char[] key3Lower = new char[4];
            key3Lower[0] = 'd';
            key3Lower[1] = 'e';
            key3Lower[2] = 'f';
            key3Lower[3] = '3';
            lowerKeyChars.put(new Integer(51), key3Lower);
            char[] key4Lower = new char[4];
            key4Lower[0] = 'g';
            key4Lower[1] = 'h';
            key4Lower[2] = 'i';
            key4Lower[3] = '4';
            lowerKeyChars.put(new Integer(52), key4Lower);
            char[] key5Lower = new char[4];
            key5Lower[0] = 'j';
            key5Lower[1] = 'k';
            key5Lower[2] = 'l';
            key5Lower[3] = '5';
            lowerKeyChars.put(new Integer(53), key5Lower);
            char[] key6Lower = new char[4];
            key6Lower[0] = 'm';
            key6Lower[1] = 'n';
            key6Lower[2] = 'o';
            key6Lower[3] = '6';
            lowerKeyChars.put(new Integer(54), key6Lower);
            char[] key7Lower = new char[5];
            key7Lower[0] = 'p';
            key7Lower[1] = 'q';
            key7Lower[2] = 'r';
            key7Lower[3] = 's';
            key7Lower[4] = '7';
            lowerKeyChars.put(new Integer(55), key7Lower);
            char[] key8Lower = new char[4];
            key8Lower[0] = 't';
            key8Lower[1] = 'u';
            key8Lower[2] = 'v';
            key8Lower[3] = '8';
            lowerKeyChars.put(new Integer(56), key8Lower);
            char[] key9Lower = new char[5];
            key9Lower[0] = 'w';
            key9Lower[1] = 'x';
            key9Lower[2] = 'y';
            key9Lower[3] = 'z';
            key9Lower[4] = '9';
            lowerKeyChars.put(new Integer(57), key9Lower);
            // Digit mode gives one character per key, so every press commits at once with no
            // cycling.
            char[] digit1 = new char[1];
            digit1[0] = '1';
            digitKeyChars.put(new Integer(49), digit1);
            char[] digit2 = new char[1];
            digit2[0] = '2';
            digitKeyChars.put(new Integer(50), digit2);
            char[] digit3 = new char[1];
            digit3[0] = '3';
            digitKeyChars.put(new Integer(51), digit3);
            char[] digit4 = new char[1];
            digit4[0] = '4';
            digitKeyChars.put(new Integer(52), digit4);
            char[] digit5 = new char[1];
            digit5[0] = '5';
            digitKeyChars.put(new Integer(53), digit5);
            char[] digit6 = new char[1];
            digit6[0] = '6';
            digitKeyChars.put(new Integer(54), digit6);
            char[] digit7 = new char[1];
            digit7[0] = '7';
            digitKeyChars.put(new Integer(55), digit7);
            char[] digit8 = new char[1];
            digit8[0] = '8';
            digitKeyChars.put(new Integer(56), digit8);
            char[] digit9 = new char[1];
            digit9[0] = '9';
            digitKeyChars.put(new Integer(57), digit9);
            char[] digit0 = new char[1];
            digit0[0] = '0';
            digitKeyChars.put(new Integer(48), digit0);
        } else {
            normalKeyChars = null;
            lowerKeyChars = null;
            digitKeyChars = null;
            ok = false;
        }
        if (!ok)
            return false;
        return true;
    }

    public static final void appendBoxText(StringBuffer buffer, int box) {
        // Appends the whole box contents, not just the visible slice.
        if (0 < textBoxes[box].length())
            buffer.append(textBoxes[box].toString());
    }

    public static final byte getActiveBox() {
        return activeBox;
    }

    /**
     * Out-of-range indexes are ignored. The cursor moves to the end of the new box and pending
     * multi-tap state is dropped; a character already inserted stays in the old box.
     */
    public static final void setActiveBox(int box) {
        if (0 <= box && textBoxCount > box) {
            activeBox = (byte) box;
            cursorPos = (short) textBoxes[box].length();
            lastKey = -1;
            cursorMode = 0;
        }
    }

    /**
     * Replaces the contents and recomputes the visible slice so it ends at the last character,
     * which shows the tail of long text.
     */
    public static final void setBoxText(String string, int box) {
        textBoxes[box].delete(0, textBoxes[box].length());
        textBoxes[box].append(string);
        if (activeBox == box)
            cursorPos = (short) textBoxes[box].length();
        boxVisibleEnd[box] = (short) textBoxes[box].length();
        boxVisibleStart[box] = fitSuffix(textBoxes[box], textBoxViews[box], boxWidths[box], boxVisibleEnd[box]);
        cursorMode = 0;
        lastKey = -1;
    }

    /**
     * Empties both the contents and the view and resets the slice to 0..0; the cursor moves only
     * when the cleared box is active.
     */
    public static final void clearBox(int box) {
        textBoxes[box].delete(0, textBoxes[box].length());
        textBoxViews[box].delete(0, textBoxViews[box].length());
        if (activeBox == box)
            cursorPos = 0;
        boxVisibleStart[box] = 0;
        boxVisibleEnd[box] = 0;
        cursorMode = 0;
        lastKey = -1;
    }

    public static final void setBoxWidth(short width, int box) {
        boxWidths[box] = width;
    }

    /**
     * Values 0 to 3 fall through to the assignment; anything else leaves caseMode unchanged.
     */
    public static final void setCaseMode(byte mode) {
        switch (mode) {
            case 0:
            case 1:
            case 2:
            case 3:
                caseMode = mode;
            default:
                break;
        }
    }

    /**
     * Draws the box's visible slice, then, for the active box, a blinking cursor. Each call is
     * counted as 66 ms, so the timing depends on how often this is drawn. The timer that commits a
     * pending multi-tap character advances only while the active box is drawn.
     */
    public static final void drawTextBox(Graphics graphics, int ignored, int box, int x, int y) {
        drawAlignedString(graphics, textBoxViews[box].toString(), x, y, 0);
        if (activeBox == box) {
            blinkTimer += 66;
            // the cursor is shown during the first half of each blink cycle
            if ((blinkPhase += 66) < 400) {
                // The cursor x is the width of the view up to cursorPos minus the visible start,
                // moved left 1 pixel so the bar sits between characters.
                int cursorX = x + textWidthPrefix(textBoxViews[activeBox].toString(), cursorPos - boxVisibleStart[activeBox]) - 1;
                graphics.setColor(cursorColor);
                graphics.drawLine(cursorX, y, cursorX, y + font.getHeight() - 1);
            }
            if (blinkPhase > 800)
                blinkPhase -= 800;
        }
        switch (cursorMode) {
            case 0:
                // With nothing pending the timer wraps back by one period, so it never grows
                // without limit.
                if (blinkPeriod < blinkTimer) {
                    blinkTimer -= blinkPeriod;
                    return;
                }
                break;
            case 1:
                // a pending multi-tap character is committed once the key stays idle long enough
                if (blinkPeriod < blinkTimer) {
                    // Committing means moving the cursor past the inserted character; at 66 ms per
                    // call this happens after about 19 calls with no key.
                    cursorPos++;
                    lastKey = -1;
                    cursorMode = 0;
                    blinkTimer -= blinkPeriod;
                }
                break;
            default:
                break;
        }
    }

    public static final void drawCaseIndicator(Graphics graphics, int x, int y) {
        switch (caseMode) {
            case 0:
                drawAlignedString(graphics, "abc", x, y, 0);
                break;
            case 1:
                drawAlignedString(graphics, "ABC", x, y, 0);
                break;
            case 2:
                drawAlignedString(graphics, "Abc", x, y, 0);
                break;
            case 3:
                drawAlignedString(graphics, "123", x, y, 0);
                break;
            default:
                break;
        }
    }

    /**
     * Lists the candidate characters of the key being cycled, with a bar before the one currently
     * chosen; nothing is drawn unless a character is pending.
     */
    public static final void drawCharPicker(Graphics graphics, int x, int y) {
        if (null != charCycle && 1 == cursorMode) {
            int offset = 0;
            for (int index = 0; index < charCycle.length; index++) {
                char c = charCycle[index];
                if (charCycleIndex == index) {
                    graphics.setColor(cursorColor);
                    graphics.drawLine(x + offset, y, x + offset, y + font.getHeight() - 1);
                }
                offset += drawCharAt(graphics, c, x + offset, y);
            }
        }
    }

    /**
     * Predicts the box length after a key without changing any state. Delete (-7) removes one
     * character from a non-empty box. Digits and '#' add one unless they repeat the pending key,
     * which only cycles. Any other key leaves the length as it is. The 48-character cap is not
     * considered.
     */
    public static final int getLengthAfterKey(int key, int box) {
        if (-7 == key && textBoxes[box].length() > 0)
            return textBoxes[box].length() - 1;
        if (42 == key)
            return textBoxes[box].length();
        switch (key) {
            case 35:
            case 42:
            case 48:
            case 49:
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
                if (lastKey != key || 0 == cursorMode)
                    return textBoxes[box].length() + 1;
                return textBoxes[box].length();
            default:
                return textBoxes[box].length();
        }
    }

    /**
     * Handles one key code: 42 ('*') steps the case mode, -7 deletes, 5 and 2 move the cursor
     * right and left (the Canvas RIGHT and LEFT game actions), and digits and '#' do multi-tap
     * entry. Returns true when the key changed the text or the cursor.
     */
    public static final boolean handleKey(int key) {
        boolean handled = false;
        // Any real key restarts the idle timer, so a pending character is not committed while the
        // user keeps typing.
        if (-1 != key)
            blinkTimer = 0;
        // Stepping the case mode wraps 3 back to 0 and commits any pending character first, so the
        // next key starts a new one.
        if (42 == key) {
            if (++caseMode >= 4)
                caseMode = 0;
            if (cursorMode == 1) {
                cursorPos++;
                lastKey = -1;
                cursorMode = 0;
            }
            return true;
        }
        switch (key) {
            case -7:
                // Deleting works only when nothing is pending. When the cursor ends up at the end
                // of the text, the slice shrinks by one; otherwise the view is rebuilt from the
                // current start.
                if (cursorPos > 0 && cursorMode == 0) {
                    textBoxes[activeBox].deleteCharAt(cursorPos - 1);
                    cursorPos--;
                    if (textBoxes[activeBox].length() == cursorPos) {
                        boxVisibleEnd[activeBox]--;
                        textBoxViews[activeBox].deleteCharAt(textBoxViews[activeBox].length() - 1);
                    } else
                        boxVisibleEnd[activeBox] = fitPrefix(textBoxes[activeBox], textBoxViews[activeBox], boxWidths[activeBox], boxVisibleStart[activeBox]);
                    // When the cursor reaches the left edge of the slice, the slice moves back
                    // five characters, clamped at 0, and its end is recomputed to fit the width.
                    if (cursorPos <= boxVisibleStart[activeBox]) {
                        boxVisibleStart[activeBox] -= 5;
                        if (0 > boxVisibleStart[activeBox])
                            boxVisibleStart[activeBox] = 0;
                        boxVisibleEnd[activeBox] = fitPrefix(textBoxes[activeBox], textBoxViews[activeBox], boxWidths[activeBox], boxVisibleStart[activeBox]);
                    }
                    cursorMode = 0;
                    handled = true;
                    // When GameEngine.subState is -23 the box holds a date: deleting also steps
                    // back over a '/' separator, then the text is reformatted.
                    if (GameEngine.subState == -23) {
                        if (cursorPos > 0 && textBoxes[activeBox].charAt(cursorPos - 1) == '/')
                            cursorPos--;
                        formatDateInput();
                    }
                } else if (cursorMode == 1) {
                    blinkTimer = blinkPeriod + 1;
                    handled = true;
                }
                break;
            case 5:
                // In date mode, from index 4 or 7, with text long enough to contain that
                // separator, the cursor takes one extra step to the right.
                if (GameEngine.subState == -23 && (textBoxes[activeBox].length() > 5 && cursorPos == 4 || textBoxes[activeBox].length() > 8 && cursorPos == 7))
                    cursorPos++;
                if (cursorPos < textBoxes[activeBox].length() && cursorMode == 0) {
                    cursorPos++;
                    // Moving past the right edge of the slice extends its end by five characters,
                    // capped at the text length, and refits the start.
                    if (cursorPos > boxVisibleEnd[activeBox]) {
                        boxVisibleEnd[activeBox] += 5;
                        if (textBoxes[activeBox].length() < boxVisibleEnd[activeBox])
                            boxVisibleEnd[activeBox] = (short) textBoxes[activeBox].length();
                        boxVisibleStart[activeBox] = fitSuffix(textBoxes[activeBox], textBoxViews[activeBox], boxWidths[activeBox], boxVisibleEnd[activeBox]);
                    }
                    blinkPhase = 0;
                    handled = true;
                }
                // Right or left while a character is pending only forces it to commit on the next
                // draw.
                if (cursorMode == 1) {
                    blinkTimer = blinkPeriod + 1;
                    blinkPhase = 0;
                    handled = true;
                }
                break;
            case 2:
                // In date mode, from index 6 or 9, the cursor takes one extra step to the left.
                if (GameEngine.subState == -23 && (cursorPos == 6 || cursorPos == 9))
                    cursorPos--;
                if (cursorPos > 0 && cursorMode == 0) {
                    cursorPos--;
                    if (cursorPos < boxVisibleStart[activeBox]) {
                        boxVisibleStart[activeBox] -= 5;
                        if (0 > boxVisibleStart[activeBox])
                            boxVisibleStart[activeBox] = 0;
                        boxVisibleEnd[activeBox] = fitPrefix(textBoxes[activeBox], textBoxViews[activeBox], boxWidths[activeBox], boxVisibleStart[activeBox]);
                    }
                    blinkPhase = 0;
                    handled = true;
                }
                if (cursorMode == 1) {
                    blinkTimer = blinkPeriod + 1;
                    blinkPhase = 0;
                    handled = true;
                }
                break;
            case 35:
            case 42:
            case 48:
            case 49:
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
                // A different key starts a new character only while the text is under
                // maxTextLength. A character still pending from another key is committed first by
                // moving the cursor past it, then the first candidate is inserted at the cursor.
                if (lastKey != key) {
                    if (textBoxes[activeBox].length() < maxTextLength) {
                        charCycleIndex = 0;
                        switch (caseMode) {
                            case 0:
                            case 3:
                                // Mode 1, and mode 2 through its fall-through, look up the
                                // upper-case sets; mode 0 and mode 3 pass their own mode to
                                // lookupKeyChars.
                                charCycle = lookupKeyChars(key, caseMode);
                                break;
                            case 2:
                                // capitalise the first letter, then continue in lower case
                                caseMode = 0;
                            case 1:
                                charCycle = lookupKeyChars(key, (byte) 1);
                                break;
                            default:
                                break;
                        }
                        if (null != charCycle) {
                            if (1 == cursorMode)
                                cursorPos++;
                            textBoxes[activeBox].insert(cursorPos, charCycle[charCycleIndex]);
                            // Single-candidate keys commit at once and move the cursor; others
                            // stay pending at cursorPos until they time out or the cursor moves.
                            if (charCycle.length <= 1) {
                                lastKey = -1;
                                cursorMode = 0;
                                cursorPos++;
                            } else {
                                lastKey = key;
                                cursorMode = 1;
                            }
                            handled = true;
                        }
                    }
                } else if (cursorMode == 1) {
                    // Repeating the pending key replaces the character in place with the next
                    // candidate, wrapping: in upper case, key 2 cycles A, B, C, 2, then A again.
                    charCycleIndex++;
                    if (charCycleIndex > charCycle.length - 1)
                        charCycleIndex = 0;
                    textBoxes[activeBox].setCharAt(cursorPos, charCycle[charCycleIndex]);
                    handled = true;
                }
                // Date mode reformats after every key, even when nothing changed.
                if (GameEngine.subState == -23)
                    formatDateInput();
                if (handled) {
                    // After a change the slice is updated: with the cursor at or next to the end
                    // it shows the tail, with the cursor on the right edge it moves five
                    // characters right, and otherwise only its end is refitted.
                    if (textBoxes[activeBox].length() - 1 <= cursorPos) {
                        boxVisibleEnd[activeBox] = (short) textBoxes[activeBox].length();
                        boxVisibleStart[activeBox] = fitSuffix(textBoxes[activeBox], textBoxViews[activeBox], boxWidths[activeBox], boxVisibleEnd[activeBox]);
                    } else if (boxVisibleEnd[activeBox] == cursorPos) {
                        boxVisibleEnd[activeBox] += 5;
                        boxVisibleStart[activeBox] = fitSuffix(textBoxes[activeBox], textBoxViews[activeBox], boxWidths[activeBox], boxVisibleEnd[activeBox]);
                    } else
                        boxVisibleEnd[activeBox] = fitPrefix(textBoxes[activeBox], textBoxViews[activeBox], boxWidths[activeBox], boxVisibleStart[activeBox]);
                }
                break;
            default:
                break;
        }
        return handled;
    }

    // Reformats the active box as YYYY/MM/DD.
    private static final void formatDateInput() {
        // Removes all slashes and puts them back at indexes 4 and 7, so "2001021" becomes
        // "2001/02/1". A cursor left at 5 or 8, just past a separator, moves one further. Both the
        // contents and the view receive the whole formatted text.
        StringBuffer buffer = new StringBuffer(10);
        appendBoxText(buffer, activeBox);
        replaceChar(buffer, '/', "");
        if (buffer.length() >= 5)
            buffer.insert(4, '/');
        if (buffer.length() >= 8)
            buffer.insert(7, '/');
        if (5 == cursorPos || 8 == cursorPos)
            cursorPos++;
        textBoxes[activeBox].delete(0, textBoxes[activeBox].length());
        textBoxes[activeBox].append(buffer);
        textBoxViews[activeBox].delete(0, textBoxViews[activeBox].length());
        textBoxViews[activeBox].append(buffer);
    }

    /**
     * Fills view with source from start onward, then removes characters from the right until it
     * fits maxWidth. Returns the exclusive end index: with 20 characters, start 5 and 3 removed,
     * it returns 17.
     */
    private static final short fitPrefix(StringBuffer source, StringBuffer view, int maxWidth, int start) {
        view.delete(0, view.length());
        view.append(source.toString());
        view.delete(0, start);
        short end = (short) source.length();
        while (textWidthPrefix(view.toString(), -1) > maxWidth) {
            end--;
            view.deleteCharAt(view.length() - 1);
        }
        return end;
    }

    /**
     * Fills view with source up to end, then removes characters from the left until it fits
     * maxWidth. Returns how many were removed, which is the new visible start.
     */
    private static final short fitSuffix(StringBuffer source, StringBuffer view, int maxWidth, int end) {
        view.delete(0, view.length());
        view.append(source.toString());
        if (view.length() > end)
            view.delete(end, view.length());
        short start = 0;
        while (textWidthPrefix(view.toString(), -1) > maxWidth) {
            start++;
            view.deleteCharAt(0);
        }
        return start;
    }

    /**
     * Percent-encodes a set of characters in the caller's buffer in place, sends a POST with no
     * body and no-cache headers, and reads the whole reply. Any exception gives a fixed error
     * reply instead. An empty reply gives null. GameEngine.networkProgress is updated along the
     * way for display.
     */
    public static final byte[] fetchUrlBytes(StringBuffer url) {
        HttpConnection connection = null;
        InputStream stream = null;
        byte[] chunk = new byte[512];
        byte[] result = null;
        int total = 0;
        byte[] previous = null;
        try {
            // '%' is encoded first so the '%' characters added by the later escapes are not
            // encoded a second time.
            replaceChar(url, '%', "%25");
            replaceChar(url, '+', "%2B");
            replaceChar(url, '#', "%23");
            replaceChar(url, '|', "%7C");
            replaceChar(url, ' ', "%20");
            replaceChar(url, '`', "%60");
            replaceChar(url, '$', "%24");
            replaceChar(url, '^', "%5E");
            replaceChar(url, '[', "%5B");
            replaceChar(url, ']', "%5D");
            replaceChar(url, '{', "%7B");
            replaceChar(url, '}', "%7D");
            replaceChar(url, '<', "%3C");
            replaceChar(url, '>', "%3E");
            String address = null == url ? null : url.toString();
            GameEngine.networkProgress = 10;
            connection = (HttpConnection) Connector.open(address);
            connection.setRequestProperty("Cache-Control", "no-cache");
            connection.setRequestProperty("Pragma", "no-cache");
            connection.setRequestMethod("POST");
            stream = connection.openInputStream();
            // Progress is 10 before connecting and 30 once the reply stream opens. Each chunk then
            // moves it halfway to 100, for example 30, 65, 82, 91, and it is set to 100 at the
            // end.
            GameEngine.networkProgress = 30;
            int read;
            while ((read = stream.read(chunk)) > 0) {
                previous = result;
                // Each chunk creates a new array of the combined length and copies the old data
                // and the new chunk into it, so the result is always exactly the bytes received.
                result = new byte[total + read];
                if (previous != null)
                    System.arraycopy(previous, 0, result, 0, previous.length);
                System.arraycopy(chunk, 0, result, total, read);
                total += read;
                GameEngine.networkProgress += (100 - GameEngine.networkProgress) / 2;
            }
            GameEngine.networkProgress = 100;
        } catch (Exception exception) {
            // The error reply uses the same pipe-separated text form that the server replies are
            // read in.
            previous = "0|ERROR|-25|Connection Failed".getBytes();
            result = previous;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception exception) {
                }
            }
            if (connection != null) {
                try {
                    connection.close();
                } catch (Exception exception) {
                }
            }
        }
        return result;
    }

    /**
     * Replaces every occurrence of c in place and returns 1, or returns -1 when the buffer or
     * replacement is null. After a replacement the scan resumes one character past where it was
     * inserted, so the replacement's first character is not checked again.
     */
    protected static int replaceChar(StringBuffer buffer, char c, String replacement) {
        if (null != buffer && null != replacement) {
            for (int index = 0; index < buffer.length(); index++) {
                if (buffer.charAt(index) == c) {
                    buffer.deleteCharAt(index);
                    buffer.insert(index, replacement);
                }
            }
            return 1;
        }
        return -1;
    }
}
