package unnamed;

import javax.microedition.lcdui.Font;

// The fonts and text tables of the game; ready as soon as the class is touched
public final class Fonts {
   // body, dialog and menu text (sign style font 0)
   public static final Font defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
   // sign style fonts 1 and 2
   public static final Font secondFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
   public static final Font thirdFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
   // width of one Chinese character and height of a line of defaultFont
   public static final int charWidth = defaultFont.charWidth('中');
   public static final int lineHeight = defaultFont.getHeight();
   // dialog sign colours, by ActionScript.signStyles[i][0]
   public static final int[] colors = new int[]{255, 255, 0x00FF00, 0xFF0000, 0xFFFFFF};
   // dialog sign sizes, by sign type
   public static final int[] sizes = new int[]{20, 20, 24};
   public static final String helpText = "方向键左右：移动&方向键上：跳跃，空中再按一次二段跳&方向键下：蹲下，站在平台上时落下&5键：攻击，连按可连击&7键、9键：技能&#键：飞行（得到天使翅膀后）&*键：查看任务&左软键：暂停菜单&右软键：角色菜单&&角色菜单：&状态：人物属性与四件宝物&背包：装备、分解、使用物品&锻造：用攻击之石、防御之石&升级装备&技能：用技能点修炼技能&&与村长交谈可以接任务、&购物、选择伙伴和存档。";
}
