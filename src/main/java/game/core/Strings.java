package game.core;

/**
 * Every text, resource path and script cache key the game uses, in one place. Texts are the
 * ones the player reads; keys are put into and removed from Script's cache; paths are resource
 * names looked up through the class (so they start with "/").
 */
public final class Strings {

    // Resource paths: pathPrefix + name + imageSuffix / datSuffix; maps are pathPrefix + level + ".m"
    public static final String pathPrefix = "/";
    public static final String imageSuffix = ".bin";
    public static final String datSuffix = ".dat";
    // MIDI files: "/midi/" + name + midiSuffix
    public static final String midiSuffix = ".mid";
    // Level script: scriptPath + level + scriptSuffix; event scripts: scriptPath + header name
    public static final String scriptPath = "/script/";
    public static final String scriptSuffix = ".s";
    // Track scripts run when a level loads: trackPrefix + level + trackSuffix
    public static final String trackPrefix = "/script/track";
    public static final String trackSuffix = ".s";
    // Actor stats table (a ResourceTable file keyed by actor id)
    public static final String roleTablePath = "/role.dat";
    // Caption portrait: iconPathPrefix + portrait id + iconPathSuffix
    public static final String iconPathPrefix = "/head";
    public static final String iconPathSuffix = ".bin";
    // Message box icon: iconPrefix + icon id + iconSuffix
    public static final String iconPrefix = "/icon";
    public static final String iconSuffix = ".bin";
    // Enemy portrait: cardImagePrefix + card id + imageSuffix
    public static final String cardImagePrefix = "/card";

    // Script cache keys: each is put while something runs and removed when it ends (actor keys are "r" + id)
    public static final String caption = "caption";
    public static final String timerWait = "timerWait";
    public static final String cameraSlide = "cameraSlide";
    public static final String sessionStart = "sessionStart";
    public static final String keyPromptText = "keyPrompt";
    public static final String helpMessage = "helpMessage";
    public static final String iconMessage = "iconMessage";
    public static final String fadeWindow = "fadeWindow";
    public static final String flashEvent = "flash";
    public static final String curtainEvent = "curtain";
    public static final String shakeEvent = "shake";
    public static final String selectorDialog = "selector";
    // Key and text at once: the victory dialog text
    public static final String victoryText = "恭喜过关!";
    // Key and text at once: the head of the achievement message; the key stays set while the
    // achievement dialog shown without its animation is open (removed when a dialog is accepted)
    public static final String achievementText = "成就达成";

    // Run-time values: the diamond count as digits, the hero's name from /game.dat
    public static String pointsText = "0";
    public static String mainRoleName = "主角";
    // Pads a clock field below 10
    public static final String zeroPad = "0";

    // Title menu: new game, load, volume, about, help, exit
    public static final String[] menuLabels = {"新游戏", "读取进度", "音量", "关于", "帮助", "退出"};
    // System panel of the in-game menu: load, volume, help, exit to title, save
    public static final String[] systemMenuLabels = {"读取进度", "音量", "帮助", "退出", "保存进度"};
    // In-game menu tabs: status, upgrade, map, rewards, system
    public static final String[] menuTitles = {"状态", "升级", "地图", "成就", "系统"};

    // Title screen: quit dialog (option 0 quits)
    public static final String exitTitle = "确定退出游戏吗?";
    public static final String exitOption1 = "是";
    public static final String exitOption2 = "否";
    // Sound dialog at start-up: the question and the title
    public static final String soundPrompt = "是否开启声音?";
    public static final String soundTitle = "声音";
    // Volume slider title and hint
    public static final String volumeTitle = "音乐音量";
    public static final String sliderHintText = "左右键调节音量";

    // Save slots
    public static final String emptySlotLabel = "无存档";
    public static final String levelPrefix = "关卡:";
    public static final String slotWarning = "该存档为空";
    public static final String deletePrompt = "删除此存档吗?";
    public static final String overwritePrompt = "覆盖已有存档吗?";
    public static final String savedText = "保存成功";
    // Save offer from a script: prompt, then the slot menu title
    public static final String savePrompt = "是否保存进度?";
    public static final String saveMenuTitle = "保存进度";
    // System panel: exit to the title screen
    public static final String exitPrompt = "确定返回标题画面吗?";

    // Loading board: stage captions and random tips
    public static final String captionLoad1 = "正在载入地图...";
    public static final String captionLoad2 = "正在载入角色...";
    public static final String captionLoad3 = "正在载入剧情...";
    public static final String[] tipTexts = {
        "提示:打碎场景中的物品可能获得钻石",
        "提示:钻石可以在升级菜单中提升武器、铠甲和技能",
        "提示:连续击杀敌人可以打出连击,连击越高评价越好",
        "提示:按左软键打开菜单,可以随时保存进度",
        "提示:受伤次数越少,过关评价越高"
    };

    // Lose screen messages (one at random)
    public static final String[] loseMessages = {
        "你倒下了……胜败乃兵家常事,请重新再来!",
        "任务失败!提升装备和技能后再来挑战吧。",
        "黑暗吞噬了大地……勇者,请再试一次!"
    };
    // Hint dialog when a new enemy kind appears and after the lose screen
    public static final String hintText = "提示:多使用技能,战斗会更轻松";

    // Pick-ups: "获得: " + item name; attack/defence gain prefix + value + suffix
    public static final String chatPrefix = "获得: ";
    public static final String attackGainPrefix = "攻击力提升";
    public static final String defenseGainPrefix = "防御力提升";
    public static final String gainSuffix = "点";

    // Map legend: current position, destination, quest place
    public static final String buttonLabel0 = "当前位置";
    public static final String buttonLabel1 = "目的地";
    public static final String buttonLabel2 = "任务地点";

    // Upgrade panel: equipment names by level 1..5, skill names, skill level suffixes 1..5
    public static final String[] weaponNames = {"铁剑", "钢剑", "精钢剑", "烈焰剑", "神剑"};
    public static final String[] armorNames = {"布甲", "皮甲", "锁子甲", "钢甲", "神铠"};
    public static final String[] skillNames = {"旋风斩", "冲击波", "烈焰斩", "雷霆一击"};
    public static final String[] levelNames = {"(1级)", "(2级)", "(3级)", "(4级)", "(5级)"};
    public static final String noPointsText = "钻石不足,无法升级";
    // Level-up results: weapon reaching level 2..5, armour, each skill
    public static final String[] weaponUpgradeTexts = {
        "武器升级为钢剑!攻击力提升,武器外观改变",
        "武器升级为精钢剑!攻击力提升,武器外观改变",
        "武器升级为烈焰剑!攻击力提升,武器外观改变",
        "武器升级为神剑!攻击力提升,武器外观改变"
    };
    public static final String armorUpgradeText = "铠甲升级成功!防御力提升";
    public static final String[] skillUpgradeTexts = {
        "旋风斩升级成功!技能威力提升",
        "冲击波升级成功!技能威力提升",
        "烈焰斩升级成功!技能威力提升",
        "雷霆一击升级成功!技能威力提升"
    };

    // Achievement titles, one per reward (same order as RewardPanel's tables)
    public static final String[] rewardItems = {
        "钻石新手", "钻石收集者", "钻石猎人", "钻石大亨",
        "红菇采集者", "蓝菇采集者", "武器学徒", "武器专家",
        "武器大师", "连击新秀", "连击高手", "连击之王",
        "S级勇者", "常胜将军", "不败传说", "通关英雄"
    };
}
