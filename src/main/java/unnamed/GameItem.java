/*
 * Holds one item as an int record and answers its name, text, price, icon and stats by looking up
 * GameData tables chosen by data[0] (0 weapon, 1 equipment, 2 potion) at row data[1]. create and
 * createAll build items from those tables, copying stat rows for types 0 and 2 so each item can
 * change its own values. levelUp raises data[4] and then adds that level's growth to stats;
 * applyGrowthAccumulated adds the whole growth from level 1 at once.
 */
package unnamed;

public final class GameItem{
	 /**
	  * Record slots: 0 type, 1 table row id, 2 subtype, 3 slot, 4 level, 5 level cap; all start at
	  * zero.
	  */
	 public int[] data=new int[6];
	 /**
	  * Filled only for type 0 at creation, and nothing here changes it afterwards.
	  */
	 public int[] baseStats=new int[12];
	 public int[] stats=new int[12];

	public final int getType(){
		return data[0];
	}
	public final int getId(){
		return data[1];
	}
	public final int getSubtype(){
		return data[2];
	}

	public final String getName()
	{
		switch(data[0]){
			case 0:
				return GameData.weaponTexts[data[1]][0];

			case 1:
				return GameData.equipmentTexts[data[1]][0];

			case 2:
				return GameData.potionTexts[data[1]][0];

			default:
				return "未命名";
		}
	}

	public final String getDescription()
	{
		switch(data[0]){
			case 0:
				return describeStats();

			case 1:
				return GameData.equipmentTexts[data[1]][1];

			case 2:
				return GameData.potionTexts[data[1]][1];

			default:
				return "无描述";
		}
	}
	public final short getPrice()
	{
		switch(data[0]){
			case 0:
				// Adds 20 per level above 1; e.g. a level 3 item with a table price of 100 costs
				// 100+60-20=140.
				return (short)(GameData.weaponInfo[data[1]][1]+data[4]*20-20);

			case 1:
				return GameData.equipmentInfo[data[1]][1];

			case 2:
				return GameData.potionInfo[data[1]][6];

			default:
				return (short)-1;
		}
	}

	public final short getCategory(){
		switch(data[0]){
			case 0:
				return GameData.weaponInfo[data[1]][3];

			case 1:
				return GameData.equipmentInfo[data[1]][3];

			case 2:
				return GameData.potionInfo[data[1]][1];

			default:
				return (short)-1;
		}
	}

	public final short getIconId(){
		switch(data[0]){
			case 0:
				return GameData.weaponInfo[data[1]][0];

			case 1:
				return GameData.equipmentInfo[data[1]][0];

			case 2:
				return GameData.potionInfo[data[1]][0];

			case 3:
				return 0;

			default:
				return (short)-1;
		}
	}

	public final int[] getStats(){
		switch(data[0]){
			case 0:
				return stats;
			case 1:
				// Type 1 returns the GameData row itself rather than a per-item array, so writes
				// to it reach every item with that id.
				return GameData.equipmentStats[data[1]];
			case 2:
				return stats;
			case 3:
				return null;
		}
		return null;
	}

	public static final GameItem create(int type,int id){
		// Types other than 0, 1 and 2 still get an item, with only data[0] and data[1] set.
		if(id<0||type<0)return null;
		GameItem item;
		(item=new GameItem()).data[0]=type;
		item.data[1]=id;
		if(item.data[0]==0){
			System.arraycopy(GameData.weaponStats[item.data[1]],0,item.baseStats,0,item.baseStats.length);
			System.arraycopy(GameData.weaponStats[item.data[1]],0,item.stats,0,item.stats.length);
			// New weapons start at level 1 with a cap of 10, the highest level getExpNeeded can
			// index.
			item.data[4]=1;
			item.data[5]=10;
		}
		else if(item.data[0]==2){
			System.arraycopy(GameData.potionStats[item.data[1]],0,item.stats,0,item.stats.length);
		}
		else if(item.data[0]==1){
		    item.setEquipped(id);
		}
		return item;
	}

	public final  int getSlot() {
		return data[3];
	}

	public static final boolean isSameName(GameItem first,GameItem second){
		return first.getName().equals(second.getName());
	}

	public static final GameItem[] createAll(byte mapId,byte key){
		// next always equals index, so each array keeps shop order; an unknown key returns null.
		int weaponCount=GameData.shopWeapons[mapId].length,equipmentCount=GameData.shopEquipment[mapId].length,potionCount=GameData.shopPotions[mapId].length,next=0;
		switch(key){
			case 0:
				GameItem[] weapons;
				weapons=new GameItem[weaponCount];
				for (int index=0;index<weaponCount;index++) weapons[next++]= create(0,GameData.shopWeapons[mapId][index]);
				return weapons;
			case 1:
				GameItem[] equipment;
				equipment=new GameItem[equipmentCount];
				for (int index=0;index<equipmentCount;index++) equipment[next++]= create(1,GameData.shopEquipment[mapId][index]);
				return equipment;
			case 2:
				GameItem[] potions=new GameItem[potionCount];
				for (int index=0;index<potionCount;index++) potions[next++]= create(2,GameData.shopPotions[mapId][index]);
				return potions;
		}
		return null;
	}

	public final void levelUp()
	{
		data[4]++;
		applyGrowth();
	}

	public final int[] getGrowth(int levelId)
	{
		// Reaching level L grants L-1 steps of the category's increment: category 0 adds 5 to
		// stats[4], 1 adds 4 to stats[5], 4 adds 2 to stats[6], and any other category adds
		// nothing.
		levelId--;
		int[] stats=new int[12];
	    switch(getCategory()){
	        case 0:
                stats[4]+=5*levelId;
	            break;
	        case 1:
                stats[5]+=4*levelId;
	            break;
	        case 4:
                stats[6]+=(short)(2*levelId);
	            break;
	    }
		return stats;
	}

	public final int[] getGrowthAccumulated(int levelId)
	{
		// Sums the growth of every level from 2 up to L; for category 0 at level 4 this is
		// 5*(3+2+1)=30, the same as three levelUp calls from level 1.
		levelId--;
		int[] stats=new int[12];
	    switch(getCategory()){
	        case 0:
	            for(;levelId>0;levelId--)
	            {
	                stats[4]+=5*levelId;
	            }
	            break;
	        case 1:
	            for(;levelId>0;levelId--)
	            {
	                stats[5]+=4*levelId;
	            }
	            break;
	        case 4:
	            for(;levelId>0;levelId--)
	            {
	                stats[6]+=2*levelId;
	            }
	            break;
	    }
		return stats;
	}
	
	public final int getCount(int levelId)
	{
		return 1;
	}
	
	public final int getExpNeeded()
	{
		// Indexed by the current level, so only levels 0 to 10 are valid; level 1 needs 60.
		final int expValues[]=new int[]{100,60,50,40,30,20,10,10,10,10,10};
		return expValues[data[4]];
	}

	public final String describeStats(){
		StringBuffer text=new StringBuffer();
		// Only positive entries appear, in the fixed order 4, 5, 6, 1, 3, joined without
		// separators.
		if(stats[4]>0)text.append(new StringBuffer().append("攻击").append(stats[4]).toString());
		if(stats[5]>0)text.append(new StringBuffer().append("防御 ").append(stats[5]).toString());
		if(stats[6]>0)text.append(new StringBuffer().append("暴击 ").append(stats[6]).append("%").toString());
		if(stats[1]>0)text.append(new StringBuffer().append("生命 ").append(stats[1]).toString());
		if(stats[3]>0)text.append(new StringBuffer().append("魔法 ").append(stats[3]).toString());
		return text.toString();
	}
	public final int getRequiredClass() {
		if(getType()!=2)return -1;
		return GameData.potionInfo[data[1]][2];
	}

	public final void setSlot(int id) {
		data[3]=id;
	}

	public final void setEquipped(int pos) {
		// Puts bit 12 above pos; e.g. pos 3 gives 4099.
		data[3]=(short)((1<<12)|pos);
	}

	public final void applyGrowth() {
		// Reads the level already stored, so levelUp must raise data[4] before calling this.
		int[] growth=getGrowth(data[4]);
		for(int i=0;i<stats.length;i++)
		{
			stats[i]+=growth[i];
		}
	}
	public final void applyGrowthAccumulated() {
		int[] growth=getGrowthAccumulated(data[4]);
		for(int i=0;i<stats.length;i++)
		{
			stats[i]+=growth[i];
		}
	}

	public final int getLevel() {
		return data[4];
	}

	public final void setLevel(short level) {
		data[4]=level;
	}

	public final boolean isMaxLevel() {
		// create sets data[4] and data[5] only for type 0, so other items keep both at 0 and
		// report max level unless setLevel changes this.
		if(data[4]==data[5])return true;
		else return false;
	}
}
