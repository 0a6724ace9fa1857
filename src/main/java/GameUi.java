/*
 * Static helpers and constant tables for a MIDP game screen: key and game-action codes,
 * screen-derived layout sizes, indexed UI string tables, and small routines for drawing, hit
 * testing, scaling and random numbers. Callers pass raw key codes to the is...Key tests, which
 * accept either a Canvas game-action value or a lowercase letter code. Soft-key labels are drawn
 * by indexing BUTTON_LABELS, and touches in the bottom corners are matched by the soft-key area
 * tests. The layout constants and bounds checks read MainCanvas.screenWidth and screenHeight, and
 * the random helpers share MainCanvas.random. The screen size must therefore be set before GameUi
 * is first initialized.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.asset.ImageLoader;
import app.image.GameConstants;

/**
 * Every method here is static, so the class keeps no per-instance state; it is used through its
 * constants and static calls.
 */
public class GameUi extends GameConstants {
   /**
    * The letter keys are the ASCII codes of lowercase letters, so 116 is 't'. T, F, H, B and G act
    * as extra up, left, right, down and fire keys in the is...Key tests below.
    */
   public final static byte KEY_M = 109;
   public final static byte KEY_R = 114;
   public final static byte KEY_T = 116;
   public final static byte KEY_Y = 121;
   public final static byte KEY_F = 102;
   public final static byte KEY_G = 103;
   public final static byte KEY_H = 104;
   public final static byte KEY_V = 118;
   public final static byte KEY_B = 98;
   public final static byte KEY_N = 110;
   public final static byte KEY_U = 117;
   public final static byte KEY_J = 106;
   /**
    * These five values equal the MIDP Canvas game actions UP, DOWN, LEFT, RIGHT and FIRE, so a
    * result of getGameAction can be passed straight to the is...Key tests.
    */
   public final static byte ACTION_UP = 1;
   public final static byte ACTION_DOWN = 6;
   public final static byte ACTION_LEFT = 2;
   public final static byte ACTION_RIGHT = 5;
   public final static byte ACTION_FIRE = 8;
   public final static byte KEY_3 = 3;
   public final static byte KEY_4 = 4;
   static final boolean ENABLED = true;
   /**
    * These are the negative key codes reported for the soft keys. isSoftLeftCode, isSoftRightCode
    * and isConfirmKey compare against these final values.
    */
   public final static byte SOFT_KEY_LEFT = -6;
   public final static byte SOFT_KEY_RIGHT = -7;
   /**
    * These start equal to the constants above and can be reassigned. The key tests in this class
    * read the final constants, not these fields.
    */
   public static byte softKeyLeftCode = -6;
   public static byte softKeyRightCode = -7;
   public final static byte MODE_0 = 0;
   public final static byte MODE_1 = 1;
   public final static byte MODE_2 = 2;
   public final static byte MODE_3 = 3;
   public final static byte MODE_4 = 4;
   public final static byte MODE_5 = 5;
   public final static byte MODE_6 = 6;
   /**
    * MODE_NONE is -1, the value drawSoftKeyLabels treats as "draw nothing on this side".
    */
   public final static byte MODE_NONE = -1;
   /**
    * Indexed by the byte passed to drawSoftKeyLabels, so valid label keys are 0 to 6; any larger
    * key throws ArrayIndexOutOfBoundsException. The array is public and non-final, so its entries
    * can be replaced at runtime.
    */
   public static String[] BUTTON_LABELS = new String[]{"确认", "返回", "是", "否", "跳过", "退出", "变更"};
   /**
    * Evaluated once when GameUi is initialized, from whatever MainCanvas.screenWidth and
    * screenHeight hold at that moment; later changes to the screen size do not update these
    * values. Example: a 240 by 320 screen gives HALF_WIDTH 120, HALF_HEIGHT 160 and BOTTOM_Y 320 -
    * 64 = 256.
    */
   public final static int HALF_WIDTH = MainCanvas.screenWidth >> 1;
   public final static int HALF_HEIGHT = MainCanvas.screenHeight >> 1;
   public final static byte BAR_HEIGHT = 64;
   public final static int SCREEN_WIDTH = MainCanvas.screenWidth;
   public final static int BOTTOM_Y = MainCanvas.screenHeight - BAR_HEIGHT;
   public final static byte PANEL_SIZE_LARGE = 50;
   public final static byte PANEL_SIZE_SMALL = 25;
   /**
    * Entries are identified only by their position, so inserting or removing one shifts the index
    * of every later entry.
    */
   public final static String[] SKILL_TEXTS = {
      "确定",
      "返回",
      "前冲攻击：一记猛烈的前冲攻击，把敌人击倒！130%的普通攻击力。消耗15怒气，杀意等级每提升一级，怒气的消耗将提升1点。",
      "旋风腿：对周围的敌人使出连环飞脚。150%的普通攻击力。消耗25怒气，杀意等级每提升一级，怒气的消耗将提升1点。",
      "一闪必杀：致命的一击必杀招式！300%的普通攻击力伤害。消耗35怒气，杀意等级每提升一级，怒气的消耗将提升2点。",
      "终级杀招：最强招式，非常强劲的连续攻击！200%的普通攻击力，并提高30%的暴击力。消耗100怒气，杀意等级每提升一级，怒气的消耗将提升2点。",
      "静心",
      "无怒",
      "嗜血",
      "暴怒",
      "怒发冲冠",
      "100人",
      "500人",
      "1000人",
      "5000人",
      "杀手之王",
      "踢馆先锋",
      "天下无忍",
      "辣手摧花",
      "还是C级",
      "还是B级",
      "还是A级",
      "强势S级",
      "达到神级",
      "全成就",
      "杀意等级提升到2级。暴击+1%。",
      "杀意等级提升到8级。生命+50。",
      "杀意等级提升到15级。怒气+10，攻击+20。",
      "杀意等级提升到30级。怒气+20，攻击+30，暴击+1%。",
      "杀意等级提升到50级。生命+200，怒气+30，攻击+50，防御+30，暴击+3%。",
      "杀败100个敌人。生命+100。",
      "杀败500个敌人。生命+500，攻击+10。",
      "杀败1000个敌人。生命+1000，攻击+50，防御+20。",
      "杀败5000个敌人。生命+3000，攻击+300，防御+150，暴击+5%。",
      "杀败300个黑衣杀手【包括拿枪的杀手】。生命+150，防御+50。",
      "杀败300个日本打手。怒气+50，暴击+1%。",
      "杀败300个忍者。攻击+100，防御+20。",
      "杀败300个女杀手。生命+30，暴击+3%。",
      "多次闯关成功后，完成3次C级评价。生命+80。",
      "多次闯关成功后，完成3次B级评价。怒气+40。",
      "多次闯关成功后，完成3次A级评价。攻击+150。",
      "多次闯关成功后，完成3次S级评价。防御+300。",
      "多次闯关成功后，完成10次S级评价。暴击+10%。",
      "完成除此成就外的所有成就。生命+300，怒气+30，攻击+300，防御+300，暴击+3%。",
      "东亚病夫",
      "一事无成",
      "漫不经心",
      "心如止水",
      "扭转乾坤",
      "真武铁血丹心",
      "民族英杰",
      "史无前例",
      "F级，给予评价为：东亚病夫。",
      "E级，给予评价为：一事无成，生命+10。",
      "D级，给予评价为：漫不经心，生命+30，防御+5。",
      "C级，给予评价为：心如止水，生命+100，攻击+5，防御+5。",
      "B级，给予评价为：扭转乾坤，生命+300，怒气+10，攻击+20，防御+10。",
      "A级，给予评价为：真武铁血丹心，生命+500，怒气+30，攻击50，防御+30，暴击+1%。",
      "S级，给予评价为：民族英杰，生命+1000，怒气+50，攻击+100，防御+50，暴击+3%。",
      "SS级，给予评价为：史无前例，生命+3000，怒气+100，攻击+300，防御+150，暴击+10%。",
      "跳过",
      "治疗500生命",
      "治疗1000生命",
      "治疗2000生命",
      "治疗5000生命",
      "增加20怒气",
      "增加30怒气",
      "增加50怒气",
      "增加80怒气",
      "增加20%的攻击力",
      "增加50%的攻击力",
      "增加20%的暴击",
      "增加50%的暴击",
      "增加20%的防御力",
      "增加50%的防御力",
      "增加50%的移动力",
      "获得成就",
      "开始新游戏",
      "会覆盖之前存档",
      "暂无存档",
      "无需购买",
      "原地复活？",
      "拾取道具",
      "杀意等级提升到2级。",
      "杀意等级提升到8级。",
      "杀意等级提升到15级。",
      "杀意等级提升到30级。",
      "杀意等级提升到50级。",
      "杀败100个敌人。",
      "杀败500个敌人。",
      "杀败1000个敌人。",
      "杀败5000个敌人。",
      "杀败300个黑衣杀手【包括拿枪的杀手】。",
      "杀败300个日本打手。",
      "杀败300个忍者。",
      "杀败300个女杀手。",
      "多次闯关成功后，完成3次C级评价。",
      "多次闯关成功后，完成3次B级评价。",
      "多次闯关成功后，完成3次A级评价。",
      "多次闯关成功后，完成3次S级评价。",
      "多次闯关成功后，完成10次S级评价。",
      "完成除此成就外的所有成就。",
      "暴击+1%。",
      "生命+50。",
      "怒气+10，攻击+20。",
      "怒气+20，攻击+30，暴击+1%。",
      "生命+200，怒气+30，攻击+50，防御+30，暴击+3%。",
      "生命+100。",
      "生命+500，攻击+10。",
      "生命+1000，攻击+50，防御+20。",
      "生命+3000，攻击+300，防御+150，暴击+5%。",
      "生命+150，防御+50。",
      "怒气+50，暴击+1%。",
      "攻击+100，防御+20。",
      "生命+30，暴击+3%。",
      "生命+80。",
      "怒气+40。",
      "攻击+150。",
      "防御+300。",
      "暴击+10%。",
      "生命+300，怒气+30，攻击+300，防御+300，暴击+3%。",
      "皆杀一闪",
      "杀意二倍",
      "豪烈闪杀",
      "闪杀成瘾",
      "想让给力的一闪必杀技更加暴力吗？获得此本《武术秘籍》－－【皆杀一闪】，可以让被“一闪攻击”打到的所有角色（BOSS除外）立即死亡！是否想购买？",
      "是否感觉杀意等级提升的太慢了？获得此本《武术秘籍》－－【杀意二倍】，便可以让你获得双倍的杀意值，杀意等级会提升的飞快，是否想购买？",
      "一闪攻击到的敌人，才可以获得1.5倍的怒气，而获得此本《武术秘籍》－－【豪烈闪杀】，就可以让你的一闪攻击所能提升的杀意值提升的5倍，是否想购买？",
      "是否感觉一闪攻击的出招机率太难掌握了？购买这本《武术秘籍》－－【闪杀成瘾】吧，这样你就可以通过直接使用*键就可以打出给力的“一闪攻击”了！是否想购买？",
      "#c1关卡模式的敌人都非常强，建议能力增强后再进入挑战。#c0关卡模式总共有6大关，每通过一关才可以开启下一关卡。",
      "治疗250生命",
      "治疗500生命",
      "治疗1000生命",
      "治疗2500生命",
      "增加10怒气",
      "增加15怒气",
      "增加25怒气",
      "增加40怒气",
      "增加10%的攻击力",
      "增加25%的攻击力",
      "增加10%的暴击",
      "增加25%的暴击",
      "增加10%的防御力",
      "增加25%的防御力",
      "增加50%的移动力",};
   public final static byte LEVEL_CAP_15 = 15;
   public final static byte ITEM_CAP_15 = 15;
   public final static byte TAB_COUNT_4 = 4;
   public final static byte TAB_0 = 0;
   public final static byte TAB_1 = 1;
   public final static byte TAB_2 = 2;
   public final static byte TAB_3 = 3;
   public final static byte TAB_4 = 4;
   public final static byte TAB_5 = 5;
   public final static byte TAB_6 = 6;
   public final static byte TAB_7 = 7;
   public final static byte ENTRY_COUNT_12 = 12;
   public final static byte PAGE_0 = 0;
   public final static byte PAGE_0_ALT = 0;
   public final static byte PAGE_1 = 1;
   public final static byte PAGE_2 = 2;
   public final static byte PAGE_3 = 3;
   public final static byte PAGE_4 = 4;
   public final static byte SUB_0 = 0;
   public final static byte SUB_1 = 1;
   public final static byte SUB_2 = 2;
   public final static byte SUB_3 = 3;
   public final static byte SUB_4 = 4;
   public final static byte SUB_5 = 5;
   public final static byte SUB_6 = 6;
   public final static byte SUB_7 = 7;
   public final static byte SUB_8 = 8;
   public final static byte SUB_9 = 9;
   public final static byte SUB_10 = 10;
   public final static byte SUB_11 = 11;
   public final static byte SUB_12 = 12;
   public final static byte SUB_13 = 13;
   public final static byte SUB_14 = 14;
   public final static byte SUB_15 = 15;
   public final static byte SUB_16 = 16;
   public final static byte OPT_0 = 0;
   public final static byte OPT_1 = 1;
   public final static byte OPT_2 = 2;
   public final static byte OPT_3 = 3;
   public final static byte OPT_4 = 4;
   public final static byte OPT_5 = 5;
   public final static byte OPT_6 = 6;
   public final static byte OPT_7 = 7;
   public final static byte OPT_8 = 8;
   public final static byte OPT_9 = 9;
   public final static byte OPT_10 = 10;
   public final static byte OPT_11 = 11;
   public final static byte OPT_12 = 12;
   public final static byte OPT_13 = 13;
   public final static byte CLASS_0 = 0;
   public final static byte CLASS_1 = 1;
   public final static byte CLASS_2 = 2;
   public final static byte CLASS_3 = 3;
   public final static byte CLASS_4 = 4;
   public final static byte CLASS_5 = 5;
   public final static byte CLASS_6 = 6;
   public final static byte CLASS_7 = 7;
   public final static byte CLASS_8 = 8;
   public final static byte CLASS_9 = 9;
   public final static byte CLASS_10 = 10;
   public final static byte CLASS_11 = 11;
   public final static byte CLASS_12 = 12;
   public final static byte CLASS_13 = 13;
   public final static byte RANK_0 = 0;
   public final static byte RANK_1 = 1;
   public final static byte RANK_2 = 2;
   public final static byte RANK_3 = 3;
   public final static byte RANK_4 = 4;
   public final static byte RANK_5 = 5;
   public final static byte RANK_6 = 6;
   public final static byte RANK_7 = 7;
   public final static byte RANK_8 = 8;
   public final static byte RANK_9 = 9;
   public final static byte RANK_10 = 10;
   public final static byte RANK_11 = 11;
   public final static byte RANK_12 = 12;
   public final static byte RANK_13 = 13;
   /**
    * Also addressed by position. Some entries are short numeric strings kept as String, so any
    * numeric reading of them is left to the code that fetches them.
    */
   public final static String[] HELP_TEXTS = new String[]{
      "", "8",
      "1", "3", "200", "40", "与藤田刚的绝命一战即将展开！欢迎注册《真武铁血丹心》，爽快、刺激的打斗，丰富耐玩的系统，动作游戏的巅峰之作等待着您的开启，本游戏需要注册费4元。",
      "1", "20", "与被一闪攻击到的所有目标都会立即死亡。（BOSS除外）需付费2元。",
      "2", "20", "击杀敌人所获得的杀意值提升为2倍。需付费2元。",
      "3", "20", "通过一闪必杀的敌人，所获得的杀意值提升为5倍。（之前是1.5倍）需付费2元。",
      "4", "20", "使闪杀变为技能（*键施放），随时都可以使用，消耗怒气。需付费2元。",
      "5", "20", "把每关的通关时间和关卡之后的评价时间都锁定在3分钟以内。将会直接获得1000分的加成。需付费2元。",
      "6", "20", "是否感觉使用道具后的效果不是很明显呢？那就把道具的效果提升为双倍吧！可以恢复生命和增长怒气的道具也都有了双倍效果！真是太爽了！需付费2元。",
      "7", "20", "死亡之后立即原地复活，并可以使主角有30秒的无敌时间。需付费2元。",
      "8", "", "注册游戏", "开启", "关闭", "开始游戏", "游戏设置", "游戏帮助", "游戏关于", "游戏退出", "继续游戏", "回主菜单", "声音：开", "声音：关", "版本号：", "通道号：", "<<", ">>", "保存游戏", "真武铁血丹心", "购买道具", "网络异常，请检查网络！",
      "操作说明：#r移动：方向键【上、下、左、右】或 数字键【2、4、6、8】#r普通攻击：按住【5键】#r一闪攻击：出提示的情况下，按下【5键】#r特别技能：数字键【7、9、*、#】。#r左软键是菜单#r右软键是系统#r游戏过关后自动保存",
      "剧情模式中，每通过一张地图，就会自动存档。",
      "提升杀意等级可以略微提升主角的能力，但每一关开始时，杀意等级都会清0。",
      "获得成就和称号之后，主角也会获得相应的能力提升。",
      "在敌人攻击的瞬间按5键，可以打出“一闪攻击”。打出300%的伤害！",
      "“怒气”可通过攻击敌人、击杀敌人，这些途径获得，绝大部分的招式都会消耗怒气，怒气不足时无法使用。",
      "木箱中不仅有回复生命，增长怒气的道具，还有提升攻击、防御、暴击、移动速度的特殊道具，这些特殊道具都有时间限制。",
      "头上有标记的敌人都属于“精英”级别的敌人，实力非常强，难以对付。",
      "挑战关卡的敌人都非常强大，挑战前要尽量提升主角的实力。",
      "移动：方向键【上、下、左、右】或 数字键【2、4、6、8】。",
      "普通攻击：按住【5键】，能打出连击。",
      "特别技能：数字键【7、9、*、#】，都需要一定量的怒气。",
      "右软键可以打开属性菜单，查看主角的能力、成就、称号等功能。",
      "挑战关卡只能一关一关的挑战，只有通过一关，才能开启下一关卡。",
      "复活次数多，会得到高分？",
      "是否开启声音?",
      "按任意键继续",
      "提示：方向键和数字键2、4、6、8为控制主角移动。",
      "提示：按住5键或者确定键为普通攻击。",
      "提示：按7键使用技能：前冲攻击。",
      "提示：按9键使用技能：旋风腿。",
      "提示：最强招式，终级杀招，做出最华丽猛烈的一击吧！请按#键使用技能。",
      "提示：在敌人攻击前的一瞬间，陈真的头上会出现！号，立即按5键便可以使出“致命一闪”的攻击，可以立即对目标造成300%的伤害。",
      "与被一闪攻击到的所有目标都会立即死亡。（BOSS除外）",
      "击杀敌人所获得的杀意值提升为2倍。",
      "通过一闪必杀的敌人，所获得的杀意值提升为5倍。（之前是1.5倍）",
      "使闪杀变为技能（*键施放），随时都可以使用，消耗怒气。",
      "把每关的通关时间和关卡之后的评价时间都锁定在3分钟以内。将会直接获得1000分的加成。",
      "是否感觉使用道具后的效果不是很明显呢？那就把道具的效果提升为双倍吧！可以恢复生命和增长怒气的道具也都有了双倍效果！真是太爽了！",};
   public final static byte EVENT_0 = 0;
   public final static byte EVENT_1 = 1;
   public final static byte EVENT_2 = 2;
   public final static byte EVENT_3 = 3;
   public final static byte EVENT_4 = 4;
   public final static byte EVENT_5 = 5;
   public final static byte EVENT_6 = 6;
   public final static byte EVENT_7 = 7;
   public final static byte EVENT_8 = 8;
   public final static byte EVENT_9 = 9;
   public final static byte EVENT_10 = 10;
   public final static byte EVENT_11 = 11;
   public final static byte EVENT_12 = 12;
   public final static byte EVENT_13 = 13;
   public final static byte EVENT_14 = 14;
   public final static byte EVENT_15 = 15;
   public final static byte EVENT_16 = 16;
   public final static byte EVENT_17 = 17;
   public final static byte EVENT_18 = 18;
   public final static byte EVENT_19 = 19;
   public final static byte EVENT_20 = 20;
   public final static byte EVENT_21 = 21;
   public final static byte EVENT_22 = 22;
   public final static byte EVENT_23 = 23;
   public final static byte EVENT_24 = 24;
   public final static byte EVENT_25 = 25;
   public final static byte EVENT_26 = 26;
   public final static byte EVENT_27 = 27;
   public final static byte EVENT_28 = 28;
   public final static byte EVENT_29 = 29;
   public final static byte EVENT_30 = 30;
   public final static byte EVENT_31 = 31;
   public final static byte EVENT_32 = 32;
   public final static byte EVENT_33 = 33;
   public final static byte EVENT_34 = 34;
   public final static byte EVENT_35 = 35;
   public final static byte EVENT_36 = 36;
   public final static byte EVENT_37 = 37;
   public final static byte EVENT_38 = 38;
   public final static byte EVENT_39 = 39;
   public final static byte EVENT_40 = 40;
   public final static byte EVENT_41 = 41;
   public final static byte EVENT_42 = 42;
   public final static byte EVENT_43 = 43;
   public final static byte EVENT_44 = 44;
   public final static byte EVENT_45 = 45;
   public final static byte EVENT_46 = 46;
   public final static byte EVENT_47 = 47;
   public final static byte EVENT_48 = 48;
   public final static byte EVENT_49 = 49;
   public final static byte EVENT_50 = 50;
   public final static byte EVENT_51 = 51;
   public final static byte EVENT_52 = 52;
   public final static byte EVENT_53 = 53;
   public final static byte EVENT_54 = 54;
   public final static byte EVENT_55 = 55;
   public final static byte EVENT_56 = 56;
   public final static byte EVENT_57 = 57;
   public final static byte EVENT_58 = 58;
   public final static byte EVENT_59 = 59;
   public final static byte EVENT_60 = 60;
   public final static byte EVENT_61 = 61;
   public final static byte EVENT_62 = 62;
   public final static byte EVENT_63 = 63;
   public final static byte EVENT_64 = 64;
   public final static byte EVENT_65 = 65;
   public final static byte EVENT_66 = 66;
   public final static byte EVENT_67 = 67;
   public final static byte EVENT_68 = 68;
   public final static byte EVENT_69 = 69;
   public final static byte EVENT_70 = 70;
   public final static byte EVENT_71 = 71;
   public final static byte EVENT_72 = 72;
   public final static byte EVENT_73 = 73;
   public final static byte EVENT_74 = 74;
   public final static byte EVENT_75 = 75;
   public final static byte EVENT_76 = 76;
   public final static byte EVENT_77 = 77;
   public final static byte EVENT_78 = 78;
   public final static byte EVENT_79 = 79;
   public final static byte ROLE_0 = 0;
   public final static byte ROLE_1 = 1;
   public final static byte ROLE_2 = 2;
   public final static byte ROLE_3 = 3;
   public final static byte ROLE_4 = 4;
   public final static byte ROLE_5 = 5;
   public final static byte ROLE_6 = 6;
   public final static byte ROLE_7 = 7;
   public final static byte ROLE_8 = 8;
   public final static byte ROLE_9 = 9;
   public final static byte ROLE_10 = 10;
   public final static byte ROLE_11 = 11;
   public final static byte ROLE_4_ALT = 4;

   /**
    * Draws an ARGB pixel array with drawRGB. Offset 0 and a scan length equal to width mean rows
    * are packed back to back, so pixels must hold at least width * height entries. Passing true
    * blends by the alpha byte instead of ignoring it.
    */
   private static void drawPixels(Graphics graphics, int[] pixels, int x, int y, int width, int height) {
      graphics.drawRGB(pixels, 0, width, x, y, width, height, true);
   }

   /**
    * Draws the whole image with the given Sprite-style transform. MIDP treats anchor 0 as TOP |
    * LEFT, so (x, y) is the top-left of the transformed region.
    */
   public static void drawImage(Image image, Graphics graphics, int transform, int x, int y) {
      graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, 0);
   }

   /**
    * Negating Integer.MIN_VALUE overflows back to itself, so that one input comes back negative.
    */
   public static int absolute(int value) {
      return value >= 0 ? value : -value;
   }

   /**
    * Tests overlap by comparing the distance between centers with half the summed sizes on each
    * axis. Since + binds tighter than >>, w1 + w2 >> 1 is (w1 + w2) / 2 rounded down. Example:
    * (0,0,10,10) against (8,0,10,10) gives centers 5 and 13, dx 8 < 10 and dy 0 < 10, so the
    * result is true. Moving the second rectangle to x 10 gives dx 10, which is not less than 10,
    * so rectangles that only share an edge do not collide.
    */
   public static boolean rectsCollide(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
      int dx = absolute(x1 + (w1 >> 1) - (x2 + (w2 >> 1)));
      int dy = absolute(y1 + (h1 >> 1) - (y2 + (h2 >> 1)));
      if (dx < absolute(w1 + w2 >> 1) && dy < absolute(h1 + h2 >> 1)) {
         return true;
      }
      return false;
   }

   /**
    * Computes value / total * scale through a fixed-point step of 1/1000, so integer division does
    * not drop the fraction at the first step. Example: value 37, total 100, scale 64 gives 37000 /
    * 100 = 370, then 370 * 64 = 23680, then / 1000 = 23. A zero total or zero value returns 0,
    * which also avoids dividing by zero. For positive inputs each division truncates, so the
    * result never exceeds the exact quotient.
    */
   public static int scaleByRatio(long value, long total, long scale) {
      if (total != 0 && value != 0) {
         return (int)(value * 1000L / total * scale / 1000L);
      }
      return 0;
   }

   // min plus a random amount below |max - min|; for min < max a value in [min, max).
   public static int randomBetween(int min, int max) {
      if (min == max) {
         return min;
      }
      // Example: randomBetween(3, 7) takes a remainder in -3..3 from randomBelow(4), folds it to
      // 0..3 with absolute, and returns 3..6. With min > max the amount is still added to min, so
      // randomBetween(7, 3) returns 7..10.
      return min + absolute(randomBelow(Math.abs(max - min)));
   }

   /**
    * Java's % keeps the sign of the dividend, and nextInt() can be negative, so the result lies
    * anywhere from -(|limit| - 1) to |limit| - 1. Callers that need a non-negative value wrap it
    * in absolute, as randomBetween does. A zero limit returns 0 instead of letting % 0 throw
    * ArithmeticException.
    */
   public static int randomBelow(int limit) {
      if (limit == 0) {
         return 0;
      }
      return MainCanvas.random.nextInt() % limit;
   }

   /**
    * Turns name into a resource path with a leading slash and a .dat suffix, so "title" loads
    * "/title.dat" through ImageLoader. An IOException is printed and null is returned, so callers
    * must check for null before drawing.
    */
   public static Image loadImage(String name) {
      try {
         return ImageLoader.loadImage(new StringBuffer().append("/").append(name).append(".dat").toString());
      } catch (IOException e) {
         System.out.println(new StringBuffer().append("InitImg:").append(e).toString());
         return null;
      }
   }

   /**
    * Sets the clip to (x, y, w, h) and leaves it set after returning. The labels themselves are
    * always placed at the bottom screen corners, so a clip that does not cover those corners hides
    * them. A key of -1 (MODE_NONE) skips that side; any other key indexes BUTTON_LABELS.
    */
   public static void drawSoftKeyLabels(Graphics graphics, byte leftKey, byte rightKey, int x, int y, int w, int h) {
      graphics.setClip(x, y, w, h);
      if (leftKey != -1) {
         drawSoftKeyLabel(graphics, leftKey, true, x, y, w, h);
      }
      if (rightKey != -1) {
         drawSoftKeyLabel(graphics, rightKey, false, x, y, w, h);
      }
   }

   /**
    * left true draws at the bottom-left corner, false at the bottom-right. x, y, w and h are
    * passed along, but the drawing helpers place text from the screen size alone.
    */
   private static void drawSoftKeyLabel(Graphics graphics, byte key, boolean left, int x, int y, int w, int h) {
      if (left) {
         drawLeftLabel(graphics, key, x, y, w, h);
      } else {
         drawRightLabel(graphics, key, x, y, w, h);
      }
   }

   private static void drawLeftLabel(Graphics graphics, byte key, int x, int y, int w, int h) {
      // Anchors the label's bottom-left corner 5 pixels in from the screen's left and bottom
      // edges, using the graphics context's current font and color.
      graphics.drawString(BUTTON_LABELS[key], 5, MainCanvas.screenHeight - 5, Graphics.BOTTOM | Graphics.LEFT);
   }

   private static void drawRightLabel(Graphics graphics, byte key, int x, int y, int w, int h) {
      // Anchors the label's bottom-right corner 5 pixels in from the right and bottom edges, so
      // longer text extends leftward.
      graphics.drawString(BUTTON_LABELS[key], MainCanvas.screenWidth - 5, MainCanvas.screenHeight - 5, Graphics.BOTTOM | Graphics.RIGHT);
   }

   /**
    * Touch zone for the left soft key. Both bounds are strict, so on a 320-pixel-high screen y
    * must be 296 to 319 and x 0 to 49.
    */
   public static boolean isLeftSoftKeyArea(int x, int y) {
      return y > MainCanvas.screenHeight - 25 && x < 50;
   }

   /**
    * Mirror zone on the right. On a 240-pixel-wide screen x must be 191 to 239, within the same
    * bottom 24 rows.
    */
   public static boolean isRightSoftKeyArea(int x, int y) {
      return y > MainCanvas.screenHeight - 25 && x > MainCanvas.screenWidth - 50;
   }

   /**
    * Each direction test accepts either the game-action value or its letter code, so one handler
    * serves both getGameAction results and raw letter key codes.
    */
   public static boolean isUpKey(int key) {
      return key == ACTION_UP || key == KEY_T;
   }

   public static boolean isDownKey(int key) {
      return key == ACTION_DOWN || key == KEY_B;
   }

   public static boolean isLeftKey(int key) {
      return key == ACTION_LEFT || key == KEY_F;
   }

   public static boolean isRightKey(int key) {
      return key == ACTION_RIGHT || key == KEY_H;
   }

   public static boolean isFireKey(int key) {
      return key == ACTION_FIRE || key == KEY_G;
   }

   /**
    * Same as isFireKey but also accepts the left soft key, so the left soft key confirms while the
    * right one does not.
    */
   public static boolean isConfirmKey(int key) {
      return key == ACTION_FIRE || key == KEY_G || key == SOFT_KEY_LEFT;
   }

   public static boolean isSoftRightCode(int key) {
      return key == SOFT_KEY_RIGHT;
   }

   public static boolean isSoftLeftCode(int key) {
      return key == SOFT_KEY_LEFT;
   }

   /**
    * Half-open range: min is included and max is excluded, so inRange(10, 0, 10) is false.
    */
   public static boolean inRange(int value, int min, int max) {
      return value >= min && value < max;
   }

   /**
    * Because inRange excludes the upper end, a rectangle at rx 0 with rw 20 contains x 0 to 19. A
    * zero or negative width or height contains no point.
    */
   public static boolean inRect(int x, int y, int rx, int ry, int rw, int rh) {
      return inRange(x, rx, rx + rw) && inRange(y, ry, ry + rh);
   }

   /**
    * Reuses rectsCollide against the full screen, so a rectangle that only touches a screen edge
    * from outside counts as off screen. Example on a 240-wide screen: x -10 with w 10 gives
    * centers -5 and 120, so dx is 125. The half sum (10 + 240) >> 1 is also 125, which is not
    * less, so the result is false.
    */
   public static boolean inScreen(int x, int y, int w, int h) {
      return rectsCollide(x, y, w, h, 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
   }
}
