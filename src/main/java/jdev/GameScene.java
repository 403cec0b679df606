/*
 * Player-side game state for a MIDP game, covering experience and levels, bag and reward stacks,
 * skill and item hotkeys, floating messages and the HUD. update handles one key code per call. It
 * first advances timers, cooldowns, floating messages and regeneration, then maps direction keys
 * to facing and walking and number keys to skill casts or consumable use. paint draws bars, slots
 * and messages from the same fields. applyReward is the shared route for gold, materials,
 * consumables and bag items; it reaches the bag through platform.map.updateItem and feeds quest
 * progress and the message queue. restartGame runs a revive dialog that either restores the player
 * after a charge or unloads the session back to the title menu.
 */
package jdev;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameScene extends Screen{

	private GameCanvas canvas;
	private ItemPurchase mapPurchase;
	/**
	 * Start time in milliseconds of the last cast for each skill slot; this file only reads and
	 * writes column 0, indexed by slots 0 to 3.
	 */
	private long[][] cooldownStarts = new long[5][2];
	/**
	 * Six hotkey slots: 0 to 3 hold skill ids for keys 1, 3, 7 and 9, and 4 and 5 hold itemStats
	 * rows used by * and #; -1 marks an empty slot.
	 */
	protected byte[] skillSlots;
	/**
	 * When set, the next fire press late in action 3's animation advances attrs[12] once and
	 * clears this flag.
	 */
	protected boolean turnPending;
	/**
	 * Bag entries are byte[8] arrays: [0] id, [1] reward type, [2] 1, [3] the dataTable column 1
	 * value, and the rest zero.
	 */
	protected Vector bagItems = new Vector();
	protected byte[][] equipSlots = new byte[6][8];
	/**
	 * Stack rows, one per stackable item: [0] the row's own index, [1] 0, [2] count capped at 99,
	 * [3] a table value; materials and consumables share these rows through the offsets below.
	 */
	protected byte[][] itemStats = new byte[82][4];
	protected byte[][] gemList;
	protected byte gemCount;
	protected byte[][] stoneList;
	protected byte stoneCount;
	/**
	 * Material id k lives in row k + 34, so row 33 (fruitIndexBase - 1) sits just below the
	 * materials and is the stack that skill 16 consumes.
	 */
	protected byte fruitIndexBase = 34;
	/**
	 * Type-6 reward ids are reduced by 94 to find their row. For example id 127 maps to row 33,
	 * the same row skill 16 checks.
	 */
	protected byte itemIndexOffset = 94;
	protected short bagSlots;
	protected short scrollOffset = 0;
	/**
	 * Marks with 1 each bag item id below 104 that has been added at least once.
	 */
	protected byte[] itemOwned = new byte[104];
	/**
	 * {current, needed} experience; paint draws the bar as 66 * current / needed pixels.
	 */
	protected int[] expBar = new int[]{0, 100};
	/**
	 * Stored in pairs: a message text followed by its int[]{y, color}, so the message count is
	 * size() / 2.
	 */
	private Vector messages = new Vector();
	protected int gold = 0;
	protected short statPoints = 0;
	/**
	 * While actionCountdown runs, paint draws a bar 51 * [1] / [0] pixels wide, so [0] must be
	 * non-zero then.
	 */
	protected int[] actionProgress = new int[5];
	protected String actionLabel;
	protected byte actionCountdown = 0;
	protected byte selectedIndex = -1;
	protected byte menuMode = 0;
	protected byte giftChoice = 0;
	protected short stepCount = 0;
	protected boolean busy = false;
	protected boolean hidden = false;
	protected short comboCount = 0;
	protected byte comboTicks = 0;
	protected short scenario = 0;
	protected boolean skipIntro = false;
	protected short bonusCount = 0;
	protected boolean showHint = false;
	protected short waitTicks = 0;
	protected boolean canSkip = false;
	protected short lastEventId = 0;
	protected boolean inputLocked = false;
	protected byte eventIndex = 0;
	protected short searchKey;
	protected byte lastChoice = 0;
	/**
	 * Each row's [0] is a gift id matched by selectGift, and [3] is set to 1 once that gift is
	 * chosen.
	 */
	protected byte [][] giftTable = new byte[][]{
		{1,5,28,2},{12,18,13,0}
	};
    public GameScene(AppContext context){
    	super(context);
    	// The canvas is cached before switchMap runs, because most of this class reaches the HUD
    	// and tables through it.
    	canvas = context.screen;
		bagSlots = 14;
    	switchMap(true);
    }

	final void addExp(int amount, boolean raw){
		if(!raw){
			// Without the flag, the gain is multiplied: base times (1 + flags[1]), plus bonuses[5]
			// percent, plus upgrades[6][0]*2 percent when that perk is on. Example: 50 exp,
			// flags[1]=1, bonuses[5]=10, perk off gives 100 + 5 = 105.
			expBar[0] += amount * (1 + canvas.flags[1]) + amount * bonuses[5] / 100 + ((platform.upgrades[6][1] == 1) ? amount * platform.upgrades[6][0] * 2 / 100:0);
		}else
			expBar[0] += amount;
		// Each pass spends the current threshold and raises it by level * 10 + 100, using the
		// level before setLevel. Example: at level 1 with 130 of 100, 30 remains and the threshold
		// becomes 210.
		while(expBar[0] >= expBar[1])
			if(attrs[5] < 99){
				expBar[0] -= expBar[1];
				expBar[1] += attrs[5] * 10 + 100;
				setLevel(attrs[5] + 1, 1, true);
				// Every level-up also gives platform.player one stat point and posts a message
				// built from texts 99 and 100.
				attrs[47] = 15;
				platform.player.statPoints += 1;
				this.addMessage(platform.texts[99] + attrs[5] + platform.texts[100]);
			}else{
				// At level 99 experience is pinned one below the threshold, so the bar stays just
				// short of full and the loop ends.
				expBar[0] = expBar[1] - 1;
				return;
			}
	}

	final void resetState(){
		// Fresh arrays drop all earlier slot bindings and action progress. The defaults put skill
		// 16 on key 1, leave the other skill keys empty, and put rows 0 and 3 on * and #.
		skillSlots = new byte[6];
		this.actionProgress = new int[5];
		attrs[13] = 1;
		setLevel(1, 0, false);
		this.scrollOffset = 0;
		this.skillSlots[0] = 16;
		this.skillSlots[1] = -1;
		this.skillSlots[2] = -1;
		this.skillSlots[3] = -1;
		this.skillSlots[4] = 0;
		this.skillSlots[5] = 3;
		this.giftChoice = 0;
		return;
	}

	final void selectGift(int giftId){
		// Only the first row whose id matches is marked; an unknown id changes neither the table
		// nor giftChoice.
		for(int i = 0; i < this.giftTable.length; i++)
			if(giftId == this.giftTable[i][0]){
				this.giftTable[i][3] = 1;
				this.giftChoice = (byte)i;
				return;
			}
	}

	final void restartGame(){
		inputLocked = false;
		// Play is paused and the canvas made modal for the whole dialog; only the revive branch
		// clears both.
		platform.paused = true;
		canvas.modal = true;
		String[] lines = GameCanvas.split("@021$1凡人,你的死对我来说是那么微不足道.但偏偏我对你的命运又充满好奇.所以,我决定让你复活,并且还送你些小礼物.作为欣赏你命运的小小回报",'\n');
		byte _flg1 = 0,side = 0,_flg3 = 0;
		// Each script line may open with '@' followed by a two-digit side and a one-digit flag,
		// then '$' with a two-digit number (or one digit if two do not parse), then a title ended
		// by the first ':'. The loop stops early once skipDialog is set.
		for(int i = 0;i < lines.length;i ++){
			if(platform.skipDialog)
				break;
			char ch = lines[i].charAt(0);
			if(ch != '@' && ch != '^');
			else{
				lines[i] = lines[i].substring(1);
				if(ch == '@'){
					side = (byte)Integer.parseInt(lines[i].substring(0,2));
					lines[i] = (lines[i].substring(2));
					_flg3 = (byte)Integer.parseInt(lines[i].substring(0,1));
					DialogView.getInstance(platform).side = side;
					lines[i] = (lines[i].substring(1));
				}
				if(lines[i].charAt(0) == '$'){
					String digits;
					lines[i] = (lines[i].substring(1));
					digits = lines[i].substring(0,2);
					try{
						_flg1 = (byte)Integer.parseInt(digits);
						lines[i] = (lines[i].substring(2));						
					}catch(Exception e){
						_flg1 = (byte)Integer.parseInt(lines[i].substring(0,1));
						lines[i] = (lines[i].substring(1));
					}
					
				}
				for(int j = 0;j < lines[i].length();j ++){
					char c;
					if((c = lines[i].charAt(j)) == ':'){
						DialogView.getInstance(platform).title = (lines[i].substring(0,j));
						lines[i] = (lines[i].substring(j+1));
						break;
					}
				}
				platform.skipAllowed = true;
			}
		}
		// skipDialog is cleared here so a skip in this dialog does not carry over to later ones.
		platform.skipDialog = false;
		String[] choiceLines ;
		int n = 0;
		// The first line becomes the prompt and the remaining lines the options; choose returns -1
		// when no option is taken.
		if((choiceLines = GameCanvas.split("请选择复活后获得的礼物吧.\n1个聚灵石.\n2000银两.",'\n')).length > 1){
			String[] options = new String[choiceLines.length - 1];
			String title = choiceLines[0];
			for(int i = 0;i < options.length;i ++)
				options[i] = choiceLines[i+1];
			n = DialogView.getInstance(platform).choose(title, options);
		}
		// Revival needs both an option and a successful charge. It then resets the action, grants
		// 100 invincible ticks, clears popups and bonuses[8..13], refills hp and stats[4], and
		// recasts skill 16.
		if(n != -1 && platform.charge(10, " IF11", 1, -1)){
			canvas.modal = false;
			setAction(attrs[9], attrs[11], 0);
			platform.paused = false;
			platform.player.invincibleTicks = 100;
			damagePopups.removeAllElements();
			for(int i = 0; i < 6; i++)
	            bonuses[i+8] = 0;
	        attrs[43] = 0;
	        attrs[21] = attrs[31];
	        attrs[22] = attrs[32];
	        
	        hp = maxHp;
	        stats[4] = stats[6];
	        platform.map.castSkill(this, skills[16], attrs[9]);
			// Option 0 gives one item 127 as a type-6 reward. If the bag refuses it, a drop record
			// {id, x, y, type, count} is placed at the player's tile, which is offset by the map
			// origin.
			if(n == 0){
				if(platform.player.applyReward(127, 6, 1, true) == true);
		        else{
		            short drop[] = new short[5];
		            short[] pos = new short[2];
		            drop[0] = 127;
		            int cellX = platform.player.attrs[0] + platform.map.origin[0][0];
		            int cellY = platform.player.attrs[1] + platform.map.origin[0][1];
		            drop[3] = 6;
		            drop[4] = 1;
		            platform.locate(cellX, cellY, pos);
		            drop[1] = pos[0];
		            drop[2] = pos[1];
		            platform.map.drops.addElement(drop);
		        }
			}else{
				// Option 1 adds 2000 gold and clamps it to 999999 after the panel refresh.
				platform.player.gold += 2000;
	            platform.refreshPanel(3, true);
	            if (platform.player.gold > 999999)
	                platform.player.gold = 999999;
			}
			return;
		}
		// A chosen option whose charge failed goes straight to teardown. With no option chosen,
		// the player confirms leaving, and declining starts the whole revive dialog again.
		if(n != -1 || DialogView.getInstance(platform).confirm("是否返回主菜单？未保存的游戏进度将丢失",0)){
			canvas.modal = false;
			// Teardown unloads the canvas, drops the session, dialog and player, releases
			// resources, and only then loads the menu layers and switches to the title state.
			canvas.unload(platform);
			if(platform.session != null){
				platform.session = null;
			}
			DialogView.getInstance(platform).release();
			platform.player = null;
			canvas.releaseResources();
	        System.gc();
	        MenuState.selected = -1;
	        platform.sceneId = -1;
	        canvas.loadLayer(4,canvas.menuBackground, false);
	        canvas.loadLayer(1, canvas.menuLayer, true);
	        canvas.nextState = GameCanvas.STATE_TITLE;
	        canvas.changeState(0,-1);
		}else{
			restartGame();
		}
	}

	/**
	 * Returns false only when the bag refuses the item. Hitting the 99 stack cap still returns
	 * true, with the stack pinned and the bag left unchanged.
	 */
	final boolean applyReward(int idOrGold, int type, int count, boolean addInfo)
	{
		String[] names = {""};
		if (type == 4) // gold
		{
			// Gold rises by 2 percent per level of skills[6] and then by 10 percent per
			// upgrades[3] level. Example: 100 gold with skill level 5 gives 110, and upgrade level
			// 2 adds 22, for 132.
			if (platform.player.skills[6][1] > 0)
				idOrGold += (idOrGold * platform.player.skills[6][1] * 2 / 100);
			if (platform.upgrades[3][1] == 1)
				idOrGold += idOrGold * platform.upgrades[3][0] / 10;
			gold += idOrGold;
			if (gold > 999999)
				gold = 999999;
			if (addInfo)
				addMessage(platform.texts[41]  + "+" + idOrGold);
			platform.refreshPanel(3, true);
		}
		else if (type == 5)
		{
			// Example: 97 held plus 5 gives 102, so the stack is pinned at 99 and text 40 is
			// posted.
			if ((this.itemStats[(idOrGold + platform.player.fruitIndexBase)][2] + count) > 99) // 99 is the stack limit
			{
				this.itemStats[(idOrGold + platform.player.fruitIndexBase)][2] = 99;
				if(addInfo)
					addMessage(platform.texts[40]);
				return true;
			}
			else if (!platform.map.updateItem((idOrGold + platform.player.fruitIndexBase), GameCanvas.readData(canvas.materialTable, idOrGold, 2, 0, null, false), count, false)) // check bag space
			{
				if(addInfo)
					addMessage(platform.texts[39]);
				return false;
			}
			this.itemStats[(idOrGold + platform.player.fruitIndexBase)][0] = (byte)(idOrGold + platform.player.fruitIndexBase);
			this.itemStats[(idOrGold + platform.player.fruitIndexBase)][1] = 0;
			this.itemStats[(idOrGold + platform.player.fruitIndexBase)][2] += count;
			this.itemStats[(idOrGold + platform.player.fruitIndexBase)][3] = ((byte)GameCanvas.readData(canvas.materialTable, idOrGold, 2, 0, null, false));
			// readData column 0 fills names[0] with the display name used in the message.
			GameCanvas.readData(platform.screen.materialTable, idOrGold, 0, 0, names, false);
			if (count < 0)
			{
				if(addInfo)
					addMessage(names[0] + count);
			}
			else
			{
				// Only material gains, never removals, count toward collection quests.
				progressQuest(idOrGold, count);
				if(addInfo)
					addMessage(names[0] + "+" + count);
			}
		}
		else if (type == 6)
		{
			// Consumables mirror the material branch, but they find their row by subtracting
			// itemIndexOffset and read dataTable column 1.
			if ((this.itemStats[(idOrGold - platform.player.itemIndexOffset)][2] + count) > 99)
			{
				this.itemStats[(idOrGold - platform.player.itemIndexOffset)][2] = 99;
				if(addInfo)
					addMessage(platform.texts[40]);
				return true;
			}
			else if (!platform.map.updateItem((idOrGold - platform.player.itemIndexOffset), GameCanvas.readData(canvas.dataTable, idOrGold, 1, 0, null, false), count, false))
			{
				if(addInfo)
					addMessage(platform.texts[39]);
				return false;
			}
			this.itemStats[(idOrGold - platform.player.itemIndexOffset)][0] = (byte)(idOrGold - platform.player.itemIndexOffset);
			this.itemStats[(idOrGold - platform.player.itemIndexOffset)][1] = 0;
			this.itemStats[(idOrGold - platform.player.itemIndexOffset)][2] += count;
			this.itemStats[(idOrGold - platform.player.itemIndexOffset)][3] = ((byte)GameCanvas.readData(canvas.dataTable, idOrGold, 1, 0, null, false));
			GameCanvas.readData(platform.screen.dataTable, idOrGold, 0, 0, names, false);
			if (count < 0)
			{
				if(addInfo)
					addMessage(names[0] + count);
			}
			else
				if(addInfo)
					addMessage(names[0] + "+" + count);
		}
		else  // items
		{
			// Other types take one bag cell each whatever count is, and updateItem is checked
			// first so a full bag adds nothing.
			if (!platform.map.updateItem(idOrGold, 1, 1, false))
			{
				if(addInfo)
					addMessage(platform.texts[39]);
				return false;
			}
			GameCanvas.readData(platform.screen.dataTable, idOrGold, 0, 0, names, false);
			// Removal deletes only the first bagItems entry matching both idOrGold and type.
			if (count < 0)
			{
				int i;
				for(i = 0; i < this.bagItems.size(); ++i)
				{
					byte[] entry = (byte[])this.bagItems.elementAt(i);
					if (idOrGold == entry[0] && type == entry[1])
					{
						this.bagItems.removeElementAt(i);
						break;
					}
				}
				
				if(addInfo)
					addMessage(names[0] + count);
				return true;
			}
			else
			{
				byte[] entry = new byte[8];
				entry[0] = (byte)idOrGold;
				entry[1] = (byte)type;
				entry[2] = 1;
				entry[3] = (byte)GameCanvas.readData(canvas.dataTable, idOrGold, 1, 0, null, false);
				entry[4] = 0;
				entry[5] = 0;
				entry[6] = 0;
				entry[7] = 0;
				// The bound check keeps ids of 104 and above out of itemOwned; such items are
				// still added to the bag.
				if (idOrGold < this.itemOwned.length)
					itemOwned[idOrGold] = 1;
				bagItems.addElement(entry);
				if(addInfo)
					addMessage(names[0] + "+" + count);
			}
		} // items end

		return true;
	}

	private void addMessage(String text){
		// The element at size() - 2 is the newest message's text, so while the newest message is
		// text 39 all new messages are dropped.
		if((this.messages.size() > 1) && ((platform.texts[39]).equals(this.messages.elementAt(this.messages.size() - 2).toString())))
			return;
		int[] yAndColor = new int[2];
		// New messages queue below height - 30, each lineHeight lower than the last. Example: with
		// two messages queued, the next starts at height - 30 + 2 * lineHeight and rises 2 pixels
		// per update.
		yAndColor[0] = (GameCanvas.height - 30 + this.messages.size() / 2 * canvas.lineHeight);
		yAndColor[1] = 16777215;
		this.messages.addElement(text);
		this.messages.addElement(yAndColor);
	}

	/**
	 * Consumables with id below 3 restore hp; the rest restore stats[20]. Both amounts are
	 * quality*10 plus a perk bonus of 10*(2*level-1) percent. Example: quality 5 gives 50, and a
	 * perk level of 2 adds 50*10*3/100 = 15, for 65.
	 */
	final void useConsumable(int itemid){
		// Quality is read from dataTable column 3 at the global id, which is the row plus
		// itemIndexOffset.
		int quality = GameCanvas.readData(platform.screen.dataTable, itemid + platform.player.itemIndexOffset , 3, 0, null,
	                    false);
        if (itemid < 3)
        {
            int amount = quality * 10;
            if (platform.upgrades[5][1] == 1)
                amount += amount * 10 * (platform.upgrades[5][0] * 2 - 1) / 100;
            hp += amount;
            if (hp > maxHp)
                hp = maxHp;
        }
        else
        {
            int amount = quality * 10;
            if (platform.upgrades[5][1] == 1)
                amount += amount * 10 * (platform.upgrades[5][0] * 2 - 1) / 100;
            // The stats[20] cap is 100, or 200 when flags[0] is set. paint scales the bar with the
            // same cap.
            if( platform.screen.flags[0] == 0 ){
                stats[20] += amount;
                if (stats[20] >= 100)
                    stats[20] = 100;
            }else{
                stats[20] += amount;
                if (stats[20] >= 200)
                    stats[20] = 200;
            }
        }
        // Each use counts toward platform.itemsUsed and refreshes panel 5.
        platform.itemsUsed++;
        platform.refreshPanel(5, true);
	}

	final boolean canAfford(int type, int id, int count){
		if(type == 0){
			// Type 0 prices in hundreds of gold, so a count of 3 needs 300.
			if(platform.player.gold >= count * 100)
				return true;
		}else if(type == 1){
			if(platform.countItem(id,true,true) >= count)
				return true;
		}else if(type == 2){
			if(platform.countItem(id,false,false) >= count)
				return true;
		}else{
			// Any other type is a material id, which is shifted to its stack row before counting.
			if(platform.countItem(id + platform.player.fruitIndexBase,false,false) >= count)
				return true;
		}

		return false;
	}

	final void update(int key, boolean released){
		int n;
		// While frozen, nothing advances: not timers, cooldowns, messages nor regeneration.
		if(platform.frozen)
			return;
		if(this.actionCountdown > 0){
			this.actionCountdown -= 1;
			if(this.actionCountdown <= 0)
				platform.bossInfoShown = false;
		}
		// skills[id][2] is the cooldown in seconds and [4] the current charge. Once 1000 * [2] ms
		// have passed since the slot's cast, the charge is restored to full; for example a
		// cooldown of 3 is ready 3000 ms after the cast.
		for(n = 0; n < 4; n++)
			if((this.skillSlots[n] >= 0) && (skills[this.skillSlots[n]][4] < skills[this.skillSlots[n]][2]) && System.currentTimeMillis() - this.cooldownStarts[n][0] >= 1000 * skills[this.skillSlots[n]][2])
				skills[this.skillSlots[n]][4] = skills[this.skillSlots[n]][2];
		// n is reused as the message removal line, 80 pixels above the bottom.
		n = GameCanvas.height - 30  - 50;
		// float messages upwards and fade them out before removal
		for(int i = 0;i < this.messages.size() / 2;i ++){
			platform.dirtyFlags |= 1;
			int[] yAndColor = (int[])this.messages.elementAt((i<<1) + 1);
			// A message rises 2 pixels per update. Below height - 60 its color is recomputed from
			// its distance to the removal line, and once it reaches that line both elements of its
			// pair are removed at the same index, with i stepped back so the next pair is not
			// skipped.
			if(yAndColor[0] > n){
				yAndColor[0] -= 2;
				if(yAndColor[0] < GameCanvas.height - 60)
					yAndColor[1] = (140 + 255 * (yAndColor[0] - n) / 30);
			}else{
				this.messages.removeElementAt(i << 1);
				this.messages.removeElementAt(i << 1);
				i --;
			}
		}
		// Regeneration runs on every 10th tick of ticks[0]: hp by bonuses[11] percent of max,
		// stats[4] by bonuses[7] percent of stats[6], both clamped.
		if(platform.ticks[0] % 10 == 0){
			this.hp += this.maxHp * this.bonuses[11] / 100;
			this.stats[4] += this.stats[6] * this.bonuses[7] / 100;
			if(this.hp > this.maxHp)
				this.hp = this.maxHp;
			if(this.stats[4] > this.stats[6])
				this.stats[4] = this.stats[6];
		}
		// Key 0 means no key this update. On release, any state except 0, 11 and 48 returns to
		// action 0, and state 11 is switched to 48.
		if(key == 0){
			platform.dirtyFlags |= 1;
			if(released && (attrs[10] != 0) && (attrs[10] != 11) && (attrs[10] != 48)){
				setAction(attrs[9], attrs[11], 0);
				return;
			}
			if(attrs[10] == 11){
				setAction(attrs[9], attrs[11], 48);
				return;
			}
			return;
		}else
			if((attrs[10] == 8) || (attrs[10] == 5))
				return;
		n = -1;
		// The negative codes and keypad 2, 4, 6 and 8 give facings 2, 3, 1 and 0, but only in the
		// states acceptsKeys allows.
		switch(key){
			case -1:
			case Canvas.KEY_NUM2:
				if(acceptsKeys(attrs[10]))
					n = 2;
				break;
			case -3:
			case Canvas.KEY_NUM4:
				if(acceptsKeys(attrs[10]))
					n = 3;
				break;
			case -4:
			case Canvas.KEY_NUM6:
				if(acceptsKeys(attrs[10]))
					n = 1;
				break;
			case -2:
			case Canvas.KEY_NUM8:
				if(acceptsKeys(attrs[10]))
					n = 0;
				break;
			case -5:
			case Canvas.KEY_NUM5:
				if(!this.inputLocked){
					if(isPlaying()){
						// From state 0 or 1 the fire key starts action 3 with attrs[12] and
						// attrs[42] reset. During action 3, a press within the last frames of the
						// animation advances attrs[12] through 0 to 3, but only when turnPending
						// is set.
						switch(attrs[10]){
							case 3:
								if(attrs[6] > animations[attrs[7]].length - 4){
									if(this.turnPending){
										attrs[12] += 1;
										this.turnPending = false;
									}
									if(attrs[12] > 3)
										attrs[12] = 0;
								}
								break;
							case 0:
							case 1:
								attrs[12] = 0;
								attrs[42] = 0;
								setAction(attrs[9], attrs[11], 3);
								break;
						}
						platform.dirtyFlags |= 1;
					}
					canvas.clearKey();
				}
				break;
			case Canvas.KEY_NUM7:
				if(platform.sceneId == 41 || this.inputLocked)
					break;
				// The cost check passes true, so for skill 16 with no stack it may run the
				// purchase in getCost. Energy is spent only when castSkill succeeds; skill 9
				// drains all of it, and skill 16 uses one item from row fruitIndexBase - 1. The
				// slot's cooldown then restarts from zero charge.
				if(this.skillSlots[2] >= 0 && stats[20] >= getCost(this.skillSlots[2],true))
	            {
	                if (platform.map.castSkill(this,
	                          skills[this.skillSlots[2]],
	                          attrs[9]))
	                {
	                    attrs[44] = this.skillSlots[2];
	                    stats[20] -= getCost(this.skillSlots[2],true);
	                    if (this.skillSlots[2] == 9)
	                    {
	                        stats[20] = 0;
	                    }
	                    if ( this.skillSlots[2] == 16 ){
	                        platform.map.updateItem(this.fruitIndexBase - 1, 12, -1, false);
	                        itemStats[this.fruitIndexBase - 1][2]--;
	                    }
	                    this.cooldownStarts[2][0] = System.currentTimeMillis();
	                    skills[this.skillSlots[2]][4] = 0;
	                }
	            }
	            platform.dirtyFlags |= 1;
	            canvas.clearKey();
	            break;
			// Key code 48 is the '0' key. The map opens when it has been bought, under autoRun, or
			// in scenario 1 on scene 2; otherwise, from scenario 2 on, it may be bought with
			// charge 11 while counts[8] is below 2.
			case 48:
				if(platform.sceneId == 41 || !acceptsKeys(attrs[10]))
					break;
				if(canvas.flags[7] == 1 ||
						AppContext.autoRun ||
						(scenario == 1 && platform.sceneId == 2)){
					platform.map.openMap(attrs[9]);
				}else{
					if(this.scenario > 1 && canvas.counts[8] < 2 && platform.charge(11, " IF12", 2, 8)){
						canvas.flags[7] = 1;
						this.mapPurchase = new ItemPurchase(platform);
						this.mapPurchase.start();
						this.mapPurchase = null;
						DialogView.getInstance(platform).show(platform.texts[104],null,2);
					}
				}
				platform.dirtyFlags |= 1;
				canvas.clearKey();
				break;
			// Key 1 casts slot 0 with the same sequence as key 7.
			case Canvas.KEY_NUM1:
				if(platform.sceneId == 41 || this.inputLocked)
					break;
				if(this.skillSlots[0] >= 0 && stats[20] >= getCost(this.skillSlots[0], true))
	            {
	                if (platform.map.castSkill(this,
	                          skills[this.skillSlots[0]],
	                          attrs[9]))
	                {
	                    attrs[44] = this.skillSlots[0];
	                    stats[20] -= getCost(this.skillSlots[0],true);
	                    if (this.skillSlots[0] == 9)
	                    {
	                        stats[20] = 0;
	                    }
	                    if ( this.skillSlots[0] == 16 ){
	                        platform.map.updateItem(this.fruitIndexBase - 1, 12, -1, false);
	                        itemStats[this.fruitIndexBase - 1][2]--;
	                    }
	                    this.cooldownStarts[0][0] = System.currentTimeMillis();
	                    skills[this.skillSlots[0]][4] = 0;
	                }
	            }
	            platform.dirtyFlags |= 1;
	            canvas.clearKey();
	            break;
			// Key 3 casts slot 1 with the same sequence as key 7.
			case Canvas.KEY_NUM3:
				if(platform.sceneId == 41 || this.inputLocked)
					break;
				if(this.skillSlots[1] >= 0 && stats[20] >= getCost(this.skillSlots[1], true)){
					if(platform.map.castSkill(this, skills[this.skillSlots[1]], attrs[9]))
					{
						attrs[44] = this.skillSlots[1];
						stats[20] -= getCost(this.skillSlots[1],true);
						if(this.skillSlots[1] == 9)
							stats[20] = 0;
						if(this.skillSlots[1] == 16)
						{
							platform.map.updateItem(this.fruitIndexBase - 1, 12, -1, false);
							this.itemStats[(this.fruitIndexBase - 1)][2] -= 1;
						}
						this.cooldownStarts[1][0] = System.currentTimeMillis();
						skills[this.skillSlots[1]][4] = 0;
					}
				}
				platform.dirtyFlags |= 1;
				canvas.clearKey();
				break;
			// Key 9 casts slot 3 with the same sequence as key 7.
			case Canvas.KEY_NUM9:
				if(platform.sceneId == 41 || this.inputLocked)
					break;
				if(this.skillSlots[3] >= 0 && stats[20] >= getCost(this.skillSlots[3], true)){
					if(platform.map.castSkill(this, skills[this.skillSlots[3]], attrs[9]))
					{
						attrs[44] = this.skillSlots[3];
						stats[20] -= getCost(this.skillSlots[3],true);
						if(this.skillSlots[3] == 9)
							stats[20] = 0;
						if(this.skillSlots[3] == 16)
						{
							platform.map.updateItem(this.fruitIndexBase - 1, 12, -1, false);
							this.itemStats[(this.fruitIndexBase - 1)][2] -= 1;
						}
						this.cooldownStarts[3][0] = System.currentTimeMillis();
						skills[this.skillSlots[3]][4] = 0;
					}
				}
				platform.dirtyFlags |= 1;
				canvas.clearKey();
				break;
			case Canvas.KEY_POUND:
				if(platform.sceneId == 41)
					break;
				// Each use removes one item from the bag and its stack, and the slot is cleared
				// once the stack reaches zero.
				if(this.skillSlots[5] != -1){
					useConsumable(this.skillSlots[5]);
					platform.map.updateItem(this.skillSlots[5], 9, -1,false);// use item
					itemStats[this.skillSlots[5]][2] -= 1;
					if(itemStats[this.skillSlots[5]][2] <= 0)
						this.skillSlots[5] = (-1);
			}
				platform.dirtyFlags |= 1;
				canvas.clearKey();
				break;
			case Canvas.KEY_STAR:
				if(platform.sceneId == 41)
					break;
				// The * key mirrors #, but for slot 4 and updateItem type 8.
				if(this.skillSlots[4] != -1){
					useConsumable(this.skillSlots[4]);
					platform.map.updateItem(this.skillSlots[4], 8, -1,false);
					itemStats[this.skillSlots[4]][2] -= 1;
					if(itemStats[this.skillSlots[4]][2] <= 0)
						this.skillSlots[4] = (-1);
			}
				platform.dirtyFlags |= 1;
				canvas.clearKey();
				break;
		}
		if(n >= 0){
			// A direction that differs from the current facing only turns, keeping the current
			// action. Pressing the same direction again starts action 1, or 11 under autoRun, from
			// frame 1.
			if(attrs[9] != n){
				setAction(n, n, attrs[10]);
				return;
			}
			if((attrs[10] != 1) && (attrs[10] != 11)){
				if(AppContext.autoRun)
					setAction(n, n, 11);
				else
					setAction(n, n, 1);
				attrs[6] = 1;
				platform.dirtyFlags |= 1;
			}
		}
	}

	private static boolean acceptsKeys(final byte state){
		// States that allow movement, fire and the map key.
		return((state == 0) || (state == 1) || (state == 11) || (state == 48));
	}

	final boolean tryMove(){
		// The step length is twice attrs[22], taken from the current position in the facing
		// attrs[9].
		short[] nextPos = platform.nextPosition(stats[0], stats[1], (byte)(attrs[22] << 1),  attrs[9]);
		short x = nextPos[0];
		short y = nextPos[1];
		// The collision filters come from kindBits bits 16 to 23 and its top byte.
		Screen blocker = platform.findCollision(x, y, kindBits >> 16 & 0xFF, kindBits >>> 24, this,true, null,3);
		// Returns true only when blocked by another object that has no animations. The player
		// moves only when nothing collides at all; a hit on itself or on an animated object
		// returns false without moving.
		if(blocker != null && (blocker != this) && (blocker.animations == null)){
			return true;
		}else{
			if(blocker == null){
				stats[0] = x;
				stats[1] = y;
				// The new tile cell is stored in attrs[0] and attrs[1], and dirty flag 2 is
				// raised.
				short[] cell = platform.toTile(stats[0], stats[1], null, true);
				attrs[0] =(byte) cell[0];
				attrs[1] = (byte)cell[1];
				platform.dirtyFlags |= 2;
			}
			return false;
		}
	}

	final void paint(final Graphics graphics){
		if(animations == null)
			return;
		if(hidden)
			return;
		short[] point = canvas.layoutPoint(null, canvas.hudSprite,(GameCanvas.width / 2),(GameCanvas.height / 2), 0, 1);
		// Bars are at most 66 pixels wide and drawn through a 3-pixel-high clip; for example hp 50
		// of 200 gives 16 pixels.
		int id = ((66 * hp) / maxHp);
		short [] clip =  new short[]{
				point[0],
				point[1],
				(short)(id + point[0]),
				(short)(point[1] + 3),
				};
		canvas.drawSprite(graphics, canvas.hudSprite, (GameCanvas.width / 2),(GameCanvas.height / 2), 0, -1, null);
		canvas.drawSprite(graphics, canvas.hudSprite,point[0], point[1], 1, 0,clip);

		point = canvas.layoutPoint(null, canvas.hudSprite,(GameCanvas.width / 2),(GameCanvas.height / 2), 0, 2);
		// The energy bar uses the same cap as useConsumable: 100, or 200 when flags[0] is set.
		if(platform.screen.flags[0] == 0)
			id = ((66 * stats[20]) / 100);
		else 
			id = ((66 * stats[20]) / 200);
		clip =  new short[]{
				point[0],
				point[1],
				(short)(id + point[0]),
				(short)(point[1] + 3),
				};
		canvas.drawSprite(graphics, canvas.hudSprite, point[0], point[1], 1, 1,clip);

		point = canvas.layoutPoint(null, canvas.hudSprite,(GameCanvas.width / 2),(GameCanvas.height / 2), 0, 3);
		id = ((66 * expBar[0]) / expBar[1]);
		clip =  new short[]{
				point[0],
				point[1],
				(short)(id + point[0]),
				(short)(point[1] + 3),
				};
		canvas.drawSprite(graphics, canvas.hudSprite, point[0], point[1], 1, 2, clip);
		graphics.setColor(1827328);
		if(buffTicks > 0)
		{
			// Timed effects draw 20 * ticks / 400 pixels, so 400 ticks fill 20 pixels and 200 fill
			// 10.
			id = (buffTicks * 20 / 400);
			canvas.drawSprite(graphics, canvas.hudSprite, 2, 55, 8, 18, null);
			graphics.fillRect(22, 62, id, 3);
		}

		if(guardTicks > 0)
		{
			id = (guardTicks * 20 / 400);
			canvas.drawSprite(graphics, canvas.hudSprite, 2, 71, 8, 19, null);
			graphics.fillRect(22, 78, id, 3);
		}

		if(boostTicks > 0)
		{
			id = (boostTicks * 20 / 400);
			canvas.drawSprite(graphics, canvas.hudSprite, 2, 87, 8, 20, null);
			graphics.fillRect(22, 94, id, 3);
		}
		int fontHeight = canvas.font.getHeight();
		id = GameCanvas.width - 51 - 30;
		if(this.actionCountdown > 0){
			// The action bar is 51 * actionProgress[1] / actionProgress[0] pixels wide and sits to
			// the right, under the action label.
			final int progressWidth = (51 * this.actionProgress[1]) / this.actionProgress[0];
			platform.screen.drawSprite(graphics, platform.screen.hudSprite, id, 5,15,  0, null);
			graphics.setColor(16777215);
			graphics.setFont(canvas.font);
			graphics.drawString(this.actionLabel, id + 40, 8, Graphics.TOP | Graphics.HCENTER);
			final short[] box = new short[]{
	                                             (short) id,
	                                             (short) (5 + fontHeight +  7),
	                                             (short) (id + 10 + progressWidth),
	                                             (short) (5 + fontHeight +  12)};
			platform.screen.drawSprite(graphics, platform.screen.hudSprite, id + 10,
                                         5 + fontHeight +  7, 1, 0, box);
		}
		if(this.comboCount > 0)
		{
			platform.screen.drawLabel(graphics, GameCanvas.width - 40 - 13,
                                     fontHeight + 5 + 60,
                                     "@", false, null, 7, 13);
			// The number's x moves 13 pixels left for each extra digit, so one, two and three
			// digits all end beside the "@" mark.
			if(this.comboCount <  10)
			{
				platform.screen.drawLabel(graphics, GameCanvas.width - 40 - 13 -
                                         13,
                                         fontHeight + 5 + 60 +
                                         4,
                                         new StringBuffer().append(this.comboCount).toString(),
                                         false,
                                         null, 7, 13);
			}
			else if(this.comboCount <  100)
			{
				platform.screen.drawLabel(graphics, GameCanvas.width - 40 - 13 -
                                         26,
                                         fontHeight + 5 + 60 +
                                         4,
                                         new StringBuffer().append(this.comboCount).toString(),
                                         false,
                                         null, 7, 13);
			}
			else
			{
				platform.screen.drawLabel(graphics, GameCanvas.width - 40 - 13 -
                                         39,
                                         fontHeight + 5 + 60 +
                                         4,
                                         new StringBuffer().append(this.comboCount).toString(),
                                         false,
                                         null, 7, 13);
			}
		}
		for (int i = 0; i < 2; ++i)
        {
            if (this.skillSlots[i+4] >= 0)
            {
                short[] slotPos = canvas.layoutPoint(null, canvas.hudSprite, GameCanvas.width / 2, GameCanvas.height / 2, 0, 8 + i);
                // item slot
                canvas.drawSprite(graphics, canvas.hudSprite, slotPos[0]-6, slotPos[1]-8, 9, this.skillSlots[i+4] < 3 ? 7 : 8, null);
			
                // stack label
                if (this.itemStats[this.skillSlots[i+4]][2] > 9) // more than 9
                {
                    platform.screen.drawLabel(graphics, slotPos[0] + 2,
                                             slotPos[1], new StringBuffer().
                                             append(this.itemStats[this.skillSlots[i+4]][2]).
                                             toString(), false, null, 6, 5);
                }
                else
                {
                    platform.screen.drawLabel(graphics, slotPos[0] + 7,
                                             slotPos[1], new StringBuffer().
                                             append(this.itemStats[this.skillSlots[i+4]][2]).
                                             toString(), false, null, 6, 5);
                }
            }

            short[] slotPos = canvas.layoutPoint(null, canvas.hudSprite, GameCanvas.width / 2, GameCanvas.height / 2, 0, 8 + i);
        	canvas.drawSprite(graphics, canvas.hudSprite,slotPos[0]- 11,slotPos[1]-10,6,14+i, null);
        }
		for(int i = 0;i < 4;i ++){
			final short[] slotPos = canvas.layoutPoint(null, canvas.hudSprite, GameCanvas.width / 2, GameCanvas.height / 2, 0, 4 + i);
			if(this.skillSlots[i] >= 0){
				final int skillCost = getCost(this.skillSlots[i],false);
				platform.screen.drawSprite(graphics, platform.screen.hudSprite, slotPos[0], slotPos[1], 8, this.skillSlots[i], null);	

			    // Overlay frame 21 greys a slot when energy is short (never for skill 16) or in
			    // scenes 6 and 7. Skill 16 is also greyed in scenes 0, 6, 7 and 37, or when its
			    // stack is empty.
			    if (((stats[20] < skillCost) && (this.skillSlots[i] != 16)) ||
                        (platform.sceneId == 6 ||
                         platform.sceneId == 7))
                {
                    platform.screen.drawSprite(graphics, platform.screen.hudSprite, slotPos[0],
                                             slotPos[1], 8, 21, null);
                }
                if (((platform.sceneId == 0 || platform.sceneId == 6 || platform.sceneId == 7 ||
                                     platform.sceneId == 37) &&
                      this.skillSlots[i] == 16)
                     ||
                     (this.skillSlots[i] == 16 &&
                      this.itemStats[this.fruitIndexBase -
                      1][2] == 0))
                {
                    platform.screen.drawSprite(graphics, platform.screen.hudSprite, slotPos[0],
                                             slotPos[1], 8, 21, null);
                }
			}
			
            // The key frames come out as 1, 3, 7 and 9 for i = 0 to 3, matching the keys that cast
            // each slot.
            canvas.drawSprite(graphics, canvas.hudSprite,slotPos[0]-11,slotPos[1]-10,6, i < 2 ? (i * 2 + 1) : (2 * (i + 1) + 1) , null);
		}
		final short[] slotPos = canvas.layoutPoint(null, canvas.hudSprite, GameCanvas.width / 2, GameCanvas.height / 2, 0, 10);
		// Before the map is bought, its button is greyed except in scenario 1 while the map is not
		// blocked; after buying, it is greyed only while the map is blocked.
		if(canvas.flags[7] == 0){
			
			if(this.scenario != 1){
				platform.screen.drawSprite(graphics, platform.screen.hudSprite, slotPos[0],
                                         slotPos[1], 8, 21, null);
			}else{
				if(AppContext.mapBlocked)
					platform.screen.drawSprite(graphics, platform.screen.hudSprite, slotPos[0],
                                             slotPos[1], 8, 21, null);
				
			}
		}else{
			if(AppContext.mapBlocked)
				platform.screen.drawSprite(graphics, platform.screen.hudSprite, slotPos[0],
                                         slotPos[1], 8, 21, null);
		}
		canvas.drawSprite(graphics, canvas.hudSprite,slotPos[0]-10,slotPos[1]-8,6,0, null);
		for(int i = 0;i < this.messages.size() / 2;i ++){
			int[] yAndColor = (int[])this.messages.elementAt((i << 1) + 1);
			int textY = yAndColor[0];
			// Queued messages below height - 30 are not drawn until update has lifted them to that
			// line.
			if(textY <= GameCanvas.height - 30){
				graphics.setColor(23295);
				graphics.setColor(0);
				GameCanvas.drawOutlinedString(messages.elementAt(i << 1).toString(),
						GameCanvas.width / 2, textY,graphics,0,16777215,Graphics.TOP | Graphics.HCENTER);
			}
		}
		// The full-screen clip is restored so the clipped bar draws do not limit later painting.
		graphics.setClip(0, 0,GameCanvas.width, GameCanvas.height);
	}

	final boolean isPlaying(){
		int area = platform.areaType(2, 0,false);
		// Area types 0, 6 and 7 count as not playing, and the fire key does nothing there.
		return(area != 0) && (area != 6) && (area != 7);
	}

	final void pickRandomMatch(){
		final Vector matches = new Vector();
		// The tens digits of quality and searchKey must match; a units digit of 0 accepts any
		// units, otherwise they must match. Example: searchKey 30 matches qualities 30 to 39,
		// while 34 matches only 34.
		for(int i = 0;i <= this.canvas.materialTable.size() / 2  - 2;i ++){
			int quality = GameCanvas.readData(this.canvas.materialTable, i, 4, 0, null, false);
			if((quality / 10) == (searchKey / 10)){
				if(searchKey % 10 == 0)
					matches.addElement(String.valueOf(i));
				else if(quality % 10 == (searchKey % 10))
					matches.addElement(String.valueOf(i));
			}
		}
		if(matches.size() > 0)
		{
			byte matchingIndex = (byte)platform.random(matches.size());
			int itemIndex = Integer.parseInt(matches.elementAt(matchingIndex).
                    toString());
			// One material picked uniformly from the matches is granted as a type-5 reward; with
			// no match nothing is given.
			applyReward((byte) itemIndex, 5, 1, true);
		}
	}

	private void progressQuest(int materialId, int count){
		// Quest rows 11 to 15: [0] is 1 while active and becomes 2 when done, [2] is the material
		// id, [3] the goal and [4] the progress. Only the first matching active row gains the
		// count.
		for(int i = 0;i < 5;i ++){
			if((platform.questData[i + 11][0] == 1) && (materialId == platform.questData[(i + 11)][2])){
				platform.questData[(i + 11)][4] += count;
				if(platform.questData[(i + 11)][4] >= platform.questData[(i + 11)][3]){
					platform.questData[(i + 11)][0] = 2;
					// Notice 9 is raised only when no other notice is pending.
					if(platform.noticeId == 0){
						platform.noticeId = 9;
						return;
					}
				}
				break;
			}
		}
	}

	private short getCost(int paramInt, boolean b){
		// When b is false, as when called from paint, the cost is only read and no charge is
		// offered.
		byte cost = (byte)GameCanvas.readData(platform.screen.skillTable, paramInt , 3, 0, null ,false);

		// Skill 16 is free while its item is held. With none, a charge can grant 5 of them, which
		// go to the map if the bag is full. Returning 10000, which is above any stats[20] cap,
		// blocks the cast on this press.
		if(paramInt == 16){
			if(platform.player.itemStats[this.fruitIndexBase - 1][2] > 0)
				return (byte)0;
			if(b &&
					platform.charge(14, " IF15", 1, -1) &&
				platform.player.applyReward(127, 6, 5, true) == false){
				final short[] drop = new short[5];
	            short[] pos = new short[2];
	            drop[0] = 127;
	            int cellX = platform.player.attrs[0] +
                        platform.map.origin[0][0];
	            int cellY = platform.player.attrs[1] +
                        platform.map.origin[0][1];
	            drop[3] = 6;
	            drop[4] = 5;
	            platform.locate(cellX, cellY, pos);
	            drop[1] = pos[0];
	            drop[2] = pos[1];
	            platform.map.drops.addElement(drop);				
			}
			return (short)10000;
		}
		return cost;
	}
}
