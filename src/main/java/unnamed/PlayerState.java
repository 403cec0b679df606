/*
 * Keeps the player's level, money, inventory, skill shortcuts and status timers, and turns key
 * presses into movement, attacks, skill casts and quick heals. Pickups go through addItem, which
 * updates the consumables table or the ownedItems list and queues a floating message. update runs
 * once per tick: it refills skill cooldowns, scrolls and expires messages, and applies
 * regeneration before handling the key. draw then paints the HUD bars, shortcut slots and messages
 * from that same state. The world, its logic object and the Layout supply tables, sounds and
 * repaint requests, and reset must run before update or draw because both read shortcuts.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class PlayerState extends Actor {

  private Layout game;
  /**
   * Per shortcut slot, column 0 holds the System.currentTimeMillis() value of the last cast;
   * update compares it against the skill's cooldown.
   */
  public long skillUseTimes[][] = new long[5][2];
  /**
   * Slots 0-3 hold skill ids and slots 4-5 hold consumable rows; -1 marks an empty slot, and
   * update, draw and the heal keys all test for that.
   */
  public byte[] shortcuts;
  /**
   * When set, a held attack key can advance the combo counter state[12] once; the attack handler
   * clears it after each step.
   */
  public boolean frameAdvance;
  public Vector ownedItems = new Vector();
  /**
   * Rows of consumables are {row index, 0, count, table value}, and counts are kept at 99 or below
   * by addItem.
   */
  public byte equipped[][] = new byte[6][8];
  public byte consumables[][] = new byte[82][4];
  public byte markers[][];
  public byte markerCount;
  public byte areas[][];
  public byte areaCount;
  /**
   * Supply item n is stored at consumables row n + 34, so row 33 (supplyOffset - 1) is the stock
   * that skill 16 spends.
   */
  public byte supplyOffset = 34;
  /**
   * Consumable item ids are mapped to rows by subtracting 94, so id 96 lands in row 2.
   */
  public byte consumableOffset = 94;
  public short slotLimit;
  public short progressCounter = 0;
  /**
   * Flags set to 1 by addItem for each generic item id below 104 that has ever been obtained.
   */
  public byte obtainedItems[] = new byte[104];
  /**
   * {current experience, experience needed for the next level}; draw divides by element 1, so it
   * must stay above zero.
   */
  public int experience[] = new int[] { 0, 100 };
  /**
   * Alternates a message string and its int[] {y, colour} record, so the size is always even and
   * message i sits at 2*i and 2*i+1.
   */
  public Vector messages = new Vector();

  public int money = 0;
  public short levelUpCount = 0;
  /**
   * draw uses element 1 over element 0 as the fill fraction while progressTimer is positive.
   */
  public int progressBar[] = new int[5];
  public String progressLabel;
  public byte progressTimer = 0;
  public byte selectedSlot = -1;
  public byte viewMode = 0;
  public byte currentTask = 0;
  public short taskTimer = 0;
  public boolean taskDone = false;
  public boolean hudHidden = false;

  public short tokenCount = 0;
  public byte tokenType = 0;

  public short inputMode = 0;
  public boolean modeLocked = false;

  public short freezeTimer = 0;
  public boolean frozen = false;

  public short burnTimer = 0;
  public boolean burning = false;

  public short stunTimer = 0;
  public boolean stunned = false;

  public byte bonusType;
  public short rewardCategory;
  public byte rewardState = 0;

  /**
   * Each row is searched by its first value in activateTask, which sets the last value to 1 when
   * the row is activated.
   */
  public byte tasks[][] =
  {
  	{1, 5, 28, 2},
  	{12, 18, 13, 0}
  };

  public PlayerState(Resources resources)
  {
  	super(resources);
  	// per-class base values, not used further
  	byte baseStats[][] = { {30, 20, 3, 3, 3}, {6, 4, 3, 6, 1}, {2, 8, 2, 2, 6} };
  	// The Layout is cached here because nearly every method below reads tables, settings and
  	// sprites from it.
  	game = resources.layout;
  	slotLimit = 84;
    init(true);
  }
  
  public final void gainExperience(int quantity, boolean fixed)
  {
  	if (!fixed)
    {
      // Example with quantity 50, settings[1] 0, bonuses[5] 20 and boost 6 off: 50*1 + 50*20/100 +
      // 0 = 60.
      experience[0] += quantity * (1 + game.settings[1]) + quantity * bonuses[5] / 100 + ((world.boosts[6][1] == 1)?(quantity * 2 * world.boosts[6][0] / 100):0);
    }
    else
    {
      experience[0] += quantity;
    }
          
    // A single large gain can cross several thresholds, so the loop keeps levelling until the
    // remainder is below the current threshold.
    while (experience[0] >= experience[1])
    {
      if (state[5] < 99)
      {
        experience[0] -= experience[1];
        // The threshold grows by the old level's value: at level 1 a threshold of 100 becomes 100
        // + 10 + 100 = 210, so 250 fixed experience leaves 150 toward level 2.
        experience[1] += state[5] * 10 + 100;
          	
        setLevel(state[5] + 1, 1, 1, true);
        state[47] = 15;
        world.player.levelUpCount++;
        addMessage(world.texts[99] + state[5] + world.texts[100]);
        continue;
      }
	          
      // At level 99 no more levels are granted, and experience is held one point short of the
      // threshold so the loop ends and the bar stays almost full.
      experience[0] = experience[1] - 1;
    }
  }
  
  public final void reset()
  {
  	// A fresh array is created on each reset, so any earlier shortcut layout is discarded rather
  	// than kept.
  	shortcuts = new byte[6];
    progressBar = new int[5];
    state[13] = 1;
    setLevel(1, 0, 0, false);
    progressCounter = 0;
          
    // Default layout: skill 16 in slot 0, skill slots 1-3 empty, and consumable rows 0 and 3 on
    // the two quick-use keys.
    shortcuts[0] = 16;
    shortcuts[1] = -1;
    shortcuts[2] = -1;
    shortcuts[3] = -1;
    shortcuts[4] = 0;
    shortcuts[5] = 3;
    
    currentTask = 0;
  }
  
  public final void activateTask(int index)
  {
  	// The search matches on the first column only; an unknown index leaves currentTask and every
  	// row unchanged.
  	for (int i = 0; i < tasks.length; i++)
    {
      if (index == tasks[i][0])
      {
      	tasks[i][3] = 1;
        currentTask = (byte)i;
        
        return;
      }
    }
  }
  
  public final void gameOver()
  {
  	// The end flags are set on world and layout before the message box is shown, and the world is
  	// halted only after that.
  	stunned = false;
    world.ended = true;
    game.finished = true;
  	MessageBox.of(world).show("游戏失败", null, 2);
    world.halted = true;
  }
  
  public final boolean addItem(int itemId, int type, int quantity, boolean messages)
  {
  	// A one-element array lets Layout.lookup return the item name through its output parameter.
  	String itemName[] = new String[] { "" };
  	
  	// For type 4 the itemId argument is the money amount and quantity is ignored.
  	if (type == 4)
    {
    	if (world.player.skills[6][1] > 0)
      {
      	// With a skill value of 5, 100 becomes 100 + 100*5*2/100 = 110; boost 3 at level 2 then
      	// adds 110*2/10 = 22, giving 132.
      	itemId += itemId * world.player.skills[6][1] * 2 / 100;
      }
          		   	
      if (world.boosts[3][1] == 1)
      {
      	itemId += itemId * world.boosts[3][0] / 10;
      }
          		   	
      money += itemId;
                 
      if (money > 999999)
      {
      	money = 999999;
      }
          		   	
      if (messages)
      {
      	addMessage(world.texts[41] + "+" + itemId);
      }
          		   	
      world.playSound(3, true);
    }
    else if (type == 5)
    {
    	// Supply rows are at itemId + supplyOffset, so supply 3 uses row 37; a gain that would
    	// pass 99 only sets the count to 99 and never calls changeItem.
    	if (consumables[itemId + world.player.supplyOffset][2] + quantity > 99)
      {
      	consumables[itemId + world.player.supplyOffset][2] = 99;
          		   		
        if (messages)
        {
        	addMessage(world.texts[40]);
        }
      }
      else if (!world.logic.changeItem(itemId + world.player.supplyOffset, game.lookup(game.supplyTable, itemId, 2, 0, null, false), quantity, false))
      {
      	if (messages)
        {
        	addMessage(world.texts[39]);
        }
            		   		
        return false;
      }
      else
      {
      	consumables[itemId + world.player.supplyOffset][0] = (byte)(itemId + world.player.supplyOffset);
      	consumables[itemId + world.player.supplyOffset][1] = 0;
      	// The count is changed locally after changeItem succeeds, so this row and the logic
      	// layer's record are updated together.
      	consumables[itemId + world.player.supplyOffset][2] += quantity;
      	consumables[itemId + world.player.supplyOffset][3] = (byte)game.lookup(game.supplyTable, itemId, 2, 0, null, false);
              		   	
        world.layout.lookup(world.layout.supplyTable, itemId, 0, 0, itemName, false);
            		   		
      	if (quantity < 0)
      	{
        	if (messages)
          {
          	addMessage(itemName[0] + quantity);
          }
      	}
      	else
        {
        	// Only positive supply gains advance collection quests; removals skip addProgress.
        	addProgress(itemId, quantity);
          		   			
          if (messages)
          {
          	addMessage(itemName[0] + "+" + quantity);
          }
        }
      }
    }
    else if (type == 6)
    {
    	// Consumable ids arrive already offset, so subtracting consumableOffset gives the row;
    	// unlike supplies, quest progress is not updated here.
    	if (consumables[itemId - world.player.consumableOffset][2] + quantity > 99)
      {
      	consumables[itemId - world.player.consumableOffset][2] = 99;
        
        if (messages)
        {
        	addMessage(world.texts[40]);
        }
      }
      else if (!world.logic.changeItem(itemId - world.player.consumableOffset, game.lookup(game.consumableTable, itemId, 1, 0, null, false), quantity, false))
      {
      	if (messages)
        {
        	addMessage(world.texts[39]);
        }
            		   		
        return false;
      }
      else
      {
      	consumables[itemId - world.player.consumableOffset][0] = (byte)(itemId - world.player.consumableOffset);
      	consumables[itemId - world.player.consumableOffset][1] = 0;
      	consumables[itemId - world.player.consumableOffset][2] += quantity;
      	consumables[itemId - world.player.consumableOffset][3] = (byte)game.lookup(game.consumableTable, itemId, 1, 0, null, false);
              		   	
      	world.layout.lookup(world.layout.consumableTable, itemId, 0, 0, itemName, false);
            		   		
      	if (quantity < 0)
      	{
        	if (messages)
          {
        		addMessage(itemName[0] + quantity);
          }
      	}
      	else if (messages)
      	{
        	addMessage(itemName[0] + "+" + quantity);
      	}
      }
    }
    else
    {
    	// Any other type is one unique record per call, registered with a fixed count of 1
    	// whatever quantity says.
    	if (!world.logic.changeItem(itemId, 1, 1, false))
      {
      	if (messages)
        {
        	addMessage(world.texts[39]);
        }
            		   		
        return false;
      }
        		   	
      world.layout.lookup(world.layout.consumableTable, itemId, 0, 0, itemName, false);
            	
      if (quantity < 0)
      {
      	// A negative quantity removes only the first record whose id and type both match; other
      	// copies stay in the list.
      	for (int i = 0; i < ownedItems.size(); i++)
        {
        	byte data[];
        	
        	if (itemId == (data = (byte[])ownedItems.elementAt(i))[0] && type == data[1])
          {
          	ownedItems.removeElementAt(i);
          	break;
          }
        }
            		   	    
      	if (messages)
      	{
        	addMessage(itemName[0] + quantity);
      	}
            		   	
        return true;
      }
      else
      {
      	byte data[];
        		   	
        (data = new byte[8])[0] = (byte)itemId;
      	data[1] = (byte)type;
      	data[2] = 1;
      	data[3] = (byte)game.lookup(game.consumableTable, itemId, 1, 0, null, false);
      	data[4] = 0;
      	data[5] = 0;
      	data[6] = 0;
      	data[7] = 0;
        		   	
        // Ids of 104 or more are still added to ownedItems but are not flagged in obtainedItems.
        if (itemId < obtainedItems.length)
        {
        	obtainedItems[itemId] = 1;
        }
        
        ownedItems.addElement(data);
            		   	
      	if (messages)
      	{
        	addMessage(itemName[0] + "+" + quantity);
      	}
    	}
    }
	
    return true;
  }
  
  public final void addMessage(String text)
  {
  	// If the text just before the newest record is the failure text world.texts[39], new messages
  	// are dropped, so repeated failures do not flood the screen.
  	if (messages.size() > 1 && world.texts[39].equals(messages.elementAt(messages.size() - 2).toString()))
    {
    	return;
    }
	
    // each message is stored as its text followed by { y, colour }
    int position[];
    
    (position = new int[2])[0] = Layout.height - 30 + messages.size() / 2 * game.lineHeight;
    // Example: with two messages queued (size 4) the new one starts at Layout.height - 30 + 2 *
    // lineHeight, below the ones already rising.
    position[1] = 0xFFFFFF;
          	
    messages.addElement(text);
    messages.addElement(position);
  }
  
  public final void applyHeal(int product)
  {
  	// The heal amount is read from column 3 of the consumable table, indexed by the shortcut row
  	// plus consumableOffset.
  	int number = game.lookup(world.layout.consumableTable, product + world.player.consumableOffset, 3, 0, null, false);
    
    // Rows below 3 restore hp; all other rows restore stats[20].
    if (product < 3)
    {
    	number *= 10;
      		
      if (world.boosts[5][1] == 1)
      {
      	// Example: number 50 with boost level 1 gives 50 + 500*1/100 = 55; with level 2 it gives
      	// 50 + 500*3/100 = 65.
      	number += (number * 10) * (world.boosts[5][0] * 2 - 1) / 100;
      }
            	  	
      hp += number;
            	
      if (hp > maxHp)
      {
      	hp = maxHp;
      }
    }
        	else
          {
        	  	number *= 10;
            		
            if (world.boosts[5][1] == 1)
            {
            	number += (number * 10) * (world.boosts[5][0] * 2 - 1) / 100;
            }
          		
            stats[20] += number;
            		
            // The stats[20] cap is 100 when settings[0] is 0 and 200 otherwise, the same divisor
            // draw uses for that bar.
            if (world.layout.settings[0] == 0)
            {
            	if (stats[20] >= 100)
              {
            	  	stats[20] = 100;
              }
            }
            else if (stats[20] >= 200)
            {
            	stats[20] = 200;
            }
          }
    
    world.healCount++;
    world.playSound(5, true);
  }
  
  public final boolean canAfford(int type1, int type2, int quantity)
  {
  	if (type1 == 0)
    {
    	// Money costs are counted in hundreds, so quantity 3 needs at least 300.
    	if (world.player.money >= quantity * 100)
      {
      	return true;
      }
    }
    else if (type1 == 1)
    {
    	if (world.itemCount(type2, true, true) >= quantity)
      {
      	return true;
      }
    }
	  	else if (type1 == 2)
	    {
	    	if (world.itemCount(type2, false, false) >= quantity)
	      {
	      	return true;
	      }
	    }
	    else
	    {
	    	// Any other type1 checks supply stock, mapping type2 to a consumables row through
	    	// supplyOffset.
	    	if (world.itemCount(type2 + world.player.supplyOffset, false, false) >= quantity)
	      {
	      	return true;
	      }
	    }
  	
  	return false;
  }
  
  public final void update(int key, boolean repeat)
  {
  	// While the world is suspended no timers, regeneration or input are processed.
  	if (world.suspended)
    {
    	return;
    }
    
    if (progressTimer > 0)
    {
    	if (--progressTimer <= 0)
      {
      	world.progressShown = false;
      }
    }
	    
    // The skill slots 0-3 are scanned; a skill whose charge value [4] is below its cooldown [2] is
    // fully recharged once [2] seconds have passed since the last cast.
    for (int slot = 0; slot < 4; slot++)
    {
    	if (shortcuts[slot] >= 0 && skills[shortcuts[slot]][4] < skills[shortcuts[slot]][2])
        {
        	if (System.currentTimeMillis() - skillUseTimes[slot][0] >= skills[shortcuts[slot]][2] * 1000)
          {
            	skills[shortcuts[slot]][4] = skills[shortcuts[slot]][2];
          }
        }
    }
	    
    // Messages fade and are removed once they rise to 50 pixels above their entry line at
    // Layout.height - 30.
    int fadeTop = Layout.height - 30 - 50;
    
    for (int index = 0; index < messages.size() / 2; index++)
    {
      	int position[];
      	world.dirtyFlags |= 1;
      	
      	// Each message rises 2 pixels per tick until it reaches fadeTop, and then its text and
      	// position entries are removed together.
      	if ((position = (int[])messages.elementAt(index * 2 + 1))[0] > fadeTop)
      	{
	      	position[0] -= 2;
	      		
	      	if (position[0] < Layout.height - 60)
	        {
	        	// Inside the top 30 pixels the colour value scales with the distance above
	        	// fadeTop: at fadeTop + 15 it is 140 + 255*15/30 = 267.
	        	position[1] = 140 + 255 * (position[0] - fadeTop) / 30;
	        }
	    }
	    else
	    {
	    	messages.removeElementAt(index * 2);
	    	messages.removeElementAt(index * 2);
	    	index--;
	    }
    }
    
    // Regeneration runs every tenth tick: hp gains bonuses[11] percent of maxHp, and stats[4]
    // gains bonuses[7] percent of stats[6], both capped.
    if (world.ticks[0] % 10 == 0)
    {
    	hp += maxHp * bonuses[11] / 100;
      	stats[4] += stats[6] * bonuses[7] / 100;
      		
      	if (hp > maxHp)
        {
        	hp = maxHp;
        }
      		
      	if (stats[4] > stats[6])
      	{
      		stats[4] = stats[6];
      	}
    }
    
    // Key 0 means no key: a held move ends in action 0, and an action of 11 is switched to 48.
    if (key == 0)
    {
    	world.dirtyFlags |= 1;
        	
      	if (repeat && state[10] != 0 && state[10] != 11 && state[10] != 48)
      	{
        	setAction(state[9], state[11], 0);
      	}
      	else if (state[10] == 11)
      	{
        	setAction(state[9], state[11], 48);
      	}
    }
    else
    {
    	// While the action is 8 or 5, every key except the no-key case is ignored.
    	if (state[10] == 8 || state[10] == 5)
      	{
        	return;
      	}
        		
      	int direction = -1;
        		
      	// Digit cases follow MIDP Canvas key codes, which are the character codes of '0'-'9', '*'
      	// and '#'; each negative code shares a case with a digit.
      	switch (key)
        {
      		// Keys 2, 8, 4 and 6 (and their paired negative codes) give directions 2, 0, 3 and 1,
      		// and are accepted only in an action that isMenuState allows.
      		case -1:
      		case 50:
      			
      			if (isMenuState(state[10]))
                	{
                		direction = 2;
                	}
              
              		break;
            case -2:
            case 56:
            	
            	if (isMenuState(state[10]))
            	{
                	direction = 0;
            	}
                  
                  	break;
            case -3:
            case 52:
            	
            	if (isMenuState(state[10]))
            	{
                    direction = 3;
            	}
                  
                  break;
            case -4:
            case 54:
            	
            	if (isMenuState(state[10]))
            	{
                	direction = 1;
            	}
                  
                  	break;
            // The '#' key uses the consumable in shortcut slot 5: it heals, removes one through
            // the logic layer, lowers the local count and clears the slot when the count reaches
            // 0.
            case 35:
            	
            	if (world.scene == 41)
            	{
                	break;
            	}
                  
                  	if (shortcuts[5] != -1)
                  	{
                  		applyHeal(shortcuts[5]);
                    	world.logic.changeItem(shortcuts[5], 9, -1, false);
                    	consumables[shortcuts[5]][2]--;
                    
                    	if (consumables[shortcuts[5]][2] <= 0)
                    	{
                    		shortcuts[5] = -1;
                    	}
                  	}
                  
                  	world.dirtyFlags |= 1;
                  	game.repaint();
                  	break;
            // The '*' key does the same for shortcut slot 4.
            case 42:
            	
            	if (world.scene == 41)
            	{
                	break;
            	}
                  
                  if (shortcuts[4] != -1)
                  {
                  		applyHeal(shortcuts[4]);
                    	world.logic.changeItem(shortcuts[4], 8, -1, false);
                    	consumables[shortcuts[4]][2]--;
                    	
                    	if (consumables[shortcuts[4]][2] <= 0)
                    	{
                    		shortcuts[4] = -1;
                    	}
                  }
                  
                  world.dirtyFlags |= 1;
                  game.repaint();
                  break;
            case 48:
            	
            	if (world.scene == 41 || !isMenuState(state[10]))
            	{
                	break;
            	}
                  
                  // Interaction always runs when inputMode is 1; otherwise it needs World.runMode
                  // set.
                  if (inputMode != 1)
                  {
                  	if (World.runMode)
                  	{
                    		world.logic.interact(state[9]);
                  	}
                  }
                  else
                  {
                  	world.logic.interact(state[9]);
                  }
                  
                  world.dirtyFlags |= 1;
                  game.repaint();
                  break;
            // Keys 1, 3, 7 and 9 cast the skills in shortcut slots 0-3; none work in scene 41 or
            // while stunned.
            case 49:
            	
            	if (world.scene == 41 || stunned)
            	{
                  	break;
            	}
                  
                  // The cast needs stats[20] to cover getCost, and the cost is paid only if
                  // castSkill reports success.
                  if (shortcuts[0] >= 0 && stats[20] >= getCost(shortcuts[0], true))
                  {
                  	if (world.logic.castSkill(this, skills[shortcuts[0]], state[9]))
                    {
                      		state[44] = shortcuts[0];
                      	    stats[20] -= getCost(shortcuts[0], true);
                      	    
                      	    // Skill 9 drains all of stats[20] after its cost is paid, and skill 16
                      	    // also spends one unit of supply row 33.
                      	    if (shortcuts[0] == 9)
                            {
                            	stats[20] = 0;
                            }
                      	    
                      	    if (shortcuts[0] == 16)
                        	{
                        		world.logic.changeItem(supplyOffset - 1, 12, -1, false);
                            	consumables[supplyOffset - 1][2]--;
                        	}
                      		
                      		// The cast time and zero charge start the cooldown that the loop near
                      		// the top of update refills.
                      		skillUseTimes[0][0] = System.currentTimeMillis();
                        	skills[shortcuts[0]][4] = 0;
                    }
                  }
                  
                  world.dirtyFlags |= 1;
                  game.repaint();
                  break;
            case 51:
            	
            	if (world.scene == 41 || stunned)
            	{
                  	break;
            	}
                  
                  if (shortcuts[1] >= 0 && stats[20] >= getCost(shortcuts[1], true))
                  {
                  	if (world.logic.castSkill(this, skills[shortcuts[1]], state[9]))
                    {
                      		state[44] = shortcuts[1];
                      		stats[20] -= getCost(shortcuts[1], true);
                      		
                      		if (shortcuts[1] == 9)
                      		{
                      			stats[20] = 0;
                      		}
                      	    
                      	    if (shortcuts[1] == 16)
                        	{
                        		world.logic.changeItem(supplyOffset - 1, 12, -1, false);
                            	consumables[supplyOffset - 1][2]--;
                        	}
                      	    
                      	    skillUseTimes[1][0] = System.currentTimeMillis();
                        	skills[shortcuts[1]][4] = 0;
                    }
                  }
                  
                  world.dirtyFlags |= 1;
                  game.repaint();
                  break;
            case 55:
            	
            	if (world.scene == 41 || stunned)
            	{
                  	break;
            	}
                  
                  if (shortcuts[2] >= 0 && stats[20] >= getCost(shortcuts[2], true))
                  {
                  	if (world.logic.castSkill(this, skills[shortcuts[2]], state[9]))
                    {
                      		state[44] = shortcuts[2];
                      		stats[20] -= getCost(shortcuts[2], true);
                      		
                      		if (shortcuts[2] == 9)
                      		{
                      			stats[20] = 0;
                      		}
                      	    
                      	    if (shortcuts[2] == 16)
                        	{
                        		world.logic.changeItem(supplyOffset - 1, 12, -1, false);
                            	consumables[supplyOffset - 1][2]--;
                        	}
                      	    
                      	    skillUseTimes[2][0] = System.currentTimeMillis();
                        	skills[shortcuts[2]][4] = 0;
                    }
                  }
                  
                  world.dirtyFlags |= 1;
                  game.repaint();
                  break;
            case 57:
            	
            	if (world.scene == 41 || stunned)
            	{
                  	break;
            	}
                  
                  if (shortcuts[3] >= 0 && stats[20] >= getCost(shortcuts[3], true))
                  {
                  	if (world.logic.castSkill(this, skills[shortcuts[3]], state[9]))
                    {
                      		state[44] = shortcuts[3];
                      		stats[20] -= getCost(shortcuts[3], true);
                      		
                      		if (shortcuts[3] == 9)
                      		{
                      			stats[20] = 0;
                      		}
                      	    
                      	    if (shortcuts[3] == 16)
                        	{
                        		world.logic.changeItem(supplyOffset - 1, 12, -1, false);
                            	consumables[supplyOffset - 1][2]--;
                        	}
                      	    
                      	    skillUseTimes[3][0] = System.currentTimeMillis();
                        	skills[shortcuts[3]][4] = 0;
                    }
                  }
                  
                  world.dirtyFlags |= 1;
                  game.repaint();
                  break;
            // Key 5 (or -5) attacks only when hasTarget finds a tile ahead, and is ignored while
            // stunned.
            case 53:
            case -5:
            	
            	if (stunned)
            	{
                  	break;
            	}
                  
                  	if (hasTarget())
                  	{
                    	switch (state[10])
                    	{
	                      	case 0:
	                      	case 1:
	                      		
	                      		// Starting an attack from action 0 or 1 resets the combo counter
	                      		// state[12] and state[42] before switching to action 3.
	                      		state[12] = 0;
	                        	state[42] = 0;
	                        	setAction(state[9], state[11], 3);
	                        	
	                        	break;
                      		case 3:
                      			
                      			// Inside action 3 the combo can advance only during the last four
                      			// frames of the current animation and only once per frameAdvance,
                      			// so it cycles 0, 1, 2, 3, 0.
                      			if (state[6] > frames[state[7]].length - 4)
                	            {
	                            	if (frameAdvance)
	                            	{
	                            		state[12]++;
	                            		frameAdvance = false;
	                            	}
	                            	
	                            	if (state[12] > 3)
	                            	{
	                            		state[12] = 0;
	                            	}
                	            }
	                            
	                            break;
                    	}
                    	
                    	world.dirtyFlags |= 1;
                  	}
                  
                  	game.repaint();
                  	
                  	break;
        }
        		
      	if (direction >= 0)
      	{
	        // The first press in a new direction only turns the player, keeping the current
	        // action; a repeated press in the facing direction starts moving.
	        if (state[9] != direction)
	        {
	        	setAction(direction, direction, state[10]);
	        }
	        else if (state[10] != 1 && state[10] != 11)
	        {
	        	// World.runMode chooses between action 11 and action 1, and state[6] is reset to 1
	        	// when the movement starts.
	        	if (World.runMode)
	          	{
          			setAction(direction, direction, 11);
	          	}
	        	else
	        	{
	        		setAction(direction, direction, 1);
	        	}
	        	
	        	state[6] = 1;
	        	world.dirtyFlags |= 1;
	        }
      	}
    }
  }
  
  public final boolean isMenuState(byte type)
  {
  	// Movement, interaction and direction keys are accepted only in actions 0, 1, 11 and 48.
  	return type == 0 || type == 1 || type == 11 || type == 48;
  }
  
  public final boolean tryMove(int length, byte direction)
  {
  	short target[];
    byte step;
    
    // The step is twice state[22], taken along the facing direction state[9]; nextPosition returns
    // {x, y}.
    short nextX = (target = world.nextPosition(stats[0], stats[1], step = (byte)(state[22] * 2), state[9]))[0];
    short nextY = target[1];
    	
    Actor other;
    // Bytes 2 and 3 of bounds give the box size used in the collision search around the next
    // position.
    if ((other = world.actorAt(nextX, nextY, bounds >> 16 & 0xFF, bounds >> 24 & 0xFF, this, true, null, 3)) != null && other != this && other.frames == null)
    {
    	return true;
    }
    else
    {
    	// The player moves only when nothing is found; meeting an animated actor returns false
    	// without moving.
    	if (other == null)
        {
        	stats[0] = nextX;
          	stats[1] = nextY;
          
          	// The tile coordinates in state[0] and state[1] are recomputed from the new pixel
          	// position, and dirty bit 2 is set.
          	target = world.toTile(stats[0], stats[1], null, true);
          	state[0] = (byte)target[0];
          	state[1] = (byte)target[1];
          	
          	world.dirtyFlags |= 2;
        }
    	
    	return false;
    }
  }
  
  public final void draw(Graphics g)
  {
  	// Nothing is drawn until frames are loaded or while the HUD is hidden.
  	if (frames == null)
	{
    	return;
	}
  	
	if (hudHidden)
	{
    	return;
	}
	
	short point[];
	int offset = 0;
	int loopCount = 0;
	Object obj = null;
	
	// anchor of the HP bar
	short barPos[] = game.framePosition(null, game.hudSprite, Layout.width / 2, Layout.height / 2, 0, 1);
	
	// Every bar is 66 pixels at full; for example hp 30 of maxHp 120 fills 66*30/120 = 16 pixels.
	int width = 66 * hp / maxHp;
	// clip rectangle for the progressbar: x, y, x + width, y + 3
	short progressBarHP[] = new short[] { barPos[0], barPos[1], (short) (width + barPos[0]), (short) (barPos[1] + 3), };
	
	// draw the frame image
	game.drawFrame(g, game.hudSprite, Layout.width / 2, Layout.height / 2, 0, -1, null);
	// draw the progbar
	game.drawFrame(g, game.hudSprite, barPos[0], barPos[1], 1, 0, progressBarHP);

    barPos = game.framePosition(null, game.hudSprite, Layout.width / 2, Layout.height / 2, 0, 2);
    
    // The same 100 or 200 cap from applyHeal is used here, so a full stats[20] always fills the
    // bar.
    if (world.layout.settings[0] == 0)
    {
    	width = 66 * stats[20] / 100;
    }
    else
    {
    	width = 66 * stats[20] / 200;
    }
    
    short progressBarEnergy[] = new short[] { barPos[0], barPos[1], (short) (width + barPos[0]), (short) (barPos[1] + 3), };
    game.drawFrame(g, game.hudSprite, barPos[0], barPos[1], 1, 1, progressBarEnergy);

    barPos = game.framePosition(null, game.hudSprite, Layout.width / 2, Layout.height / 2, 0, 3);
    
    // The experience bar is filled by experience[0] over experience[1], which gainExperience keeps
    // below 1.
    width = 66 * experience[0] / experience[1];
    progressBarEnergy = new short[] { barPos[0], barPos[1], (short) (width + barPos[0]), (short) (barPos[1] + 3), };
    game.drawFrame(g, game.hudSprite, barPos[0], barPos[1], 1, 2, progressBarEnergy);
    
    g.setColor(1827328);
    
    // timed effect bars
    if (firstBuffTime > 0)
    {
    	// Each effect timer maps to up to 20 pixels at a value of 400; for example 200 gives 10
    	// pixels. The timer fields are inherited.
    	int barWidth = (firstBuffTime * 20) / 400;
        game.drawFrame(g, game.hudSprite, 2, 55, 8, 18, null);
        g.fillRect(22, 62, barWidth, 3);
    }
    if (secondBuffTime > 0)
    {
    	int barWidth = secondBuffTime * 20 / 400;
        game.drawFrame(g, game.hudSprite, 2, 71, 8, 19, null);
        g.fillRect(22, 78, barWidth, 3);
    }
    if (thirdBuffTime > 0)
    {
    	int barWidth = thirdBuffTime * 20 / 400;
        game.drawFrame(g, game.hudSprite, 2, 87, 8, 20, null);
        g.fillRect(22, 94, barWidth, 3);
    }
    
	// "description" font size
	int descriptionFontHeight = game.font.getHeight();
	// y position of interface items on the top of the screen
	int topY = 5;
	int barX = Layout.width - 51 - 20;
	
    if (progressTimer > 0)
    {
    	// The bar fraction is progressBar[1] over progressBar[0], so element 0 must be nonzero
    	// whenever progressTimer is positive.
    	int barWidth = 51 * progressBar[1] / progressBar[0];
    	world.layout.drawFrame(g, world.layout.hudSprite, barX, topY, 15, 0, null);
    	g.setColor(0xFFFFFF);
    	g.setFont(game.font);
    	g.drawString(progressLabel, barX + 40, topY + 3, 17);
    	
		short barValues[] = new short[] { (short) barX, (short) (topY + descriptionFontHeight + 7), (short) (barX + barWidth + 10), (short) (topY + descriptionFontHeight + 12), };
		world.layout.drawFrame(g, world.layout.hudSprite, barX + 10, topY + descriptionFontHeight + 7, 1, 0, barValues);
    }
    
    // "@" icon and counter
    if (tokenCount > 0)
    {
    	world.layout.drawDigits(g, Layout.width - 53, 65 + descriptionFontHeight, "@", false, null, 7, 13);
    	// The count is right-aligned by moving its x left 13 pixels per extra digit.
    	if (tokenCount < 10)
    	{
	    	world.layout.drawDigits(g, Layout.width - 53 - 13, 69 + descriptionFontHeight, new StringBuffer().append(tokenCount).toString(), false, null, 7, 13);
    	}
    	else if (tokenCount < 100)
    	{
    		world.layout.drawDigits(g, Layout.width - 53 - 26, 69 + descriptionFontHeight, new StringBuffer().append(tokenCount).toString(), false, null, 7, 13);
    	}
    	else
    	{
    		world.layout.drawDigits(g, Layout.width - 53 - 39, 69 + descriptionFontHeight, new StringBuffer().append(tokenCount).toString(), false, null, 7, 13);
    	}
    }

    for (int slot = 0; slot < 2; slot++)
    {
      	// Shortcut slots 4 and 5 show an icon (frame 7 for rows below 3, else 8) and the remaining
      	// count, moved 5 pixels left for two digits.
      	if (shortcuts[slot + 4] >= 0)
      	{
	        short slotPos[] = game.framePosition(null, game.hudSprite, Layout.width / 2, Layout.height / 2, 0, slot + 8);
	        game.drawFrame(g, game.hudSprite, slotPos[0] - 6, slotPos[1] - 8, 9, shortcuts[slot + 4] < 3?7:8, null);
	        
	        if (consumables[shortcuts[slot + 4]][2] > 9)
	        {
	        	world.layout.drawDigits(g, slotPos[0] + 2, slotPos[1], new StringBuffer().append(consumables[shortcuts[slot + 4]][2]).toString(), false, null, 6, 5);
	        }
	        else
	        {
	        	world.layout.drawDigits(g, slotPos[0] + 7, slotPos[1], new StringBuffer().append(consumables[shortcuts[slot + 4]][2]).toString(), false, null, 6, 5);
	        }
      	}
    	
      	// item slot frame
      point = game.framePosition(null, game.hudSprite, Layout.width / 2, Layout.height / 2, 0, slot + 8);
      // The slot frame is drawn after the icon and count so that it sits on top.
      game.drawFrame(g, game.hudSprite, point[0] - 11, point[1] - 10, 6, 14 + slot, null);
    }

    for (int slot = 0; slot < 4; slot++)
    {
      point = game.framePosition(null, game.hudSprite, Layout.width / 2, Layout.height / 2, 0, slot + 4);
      
      if (shortcuts[slot] >= 0)
      {
        world.layout.drawFrame(g, world.layout.hudSprite, point[0], point[1], 8, shortcuts[slot], null);
        
        // Frame 21 greys out a skill that stats[20] cannot pay for (skill 16 excepted) and every
        // skill in scenes 6 and 7.
        if (stats[20] < getCost(shortcuts[slot], false) && shortcuts[slot] != 16 || world.scene == 6 || world.scene == 7)
        {
	      world.layout.drawFrame(g, world.layout.hudSprite, point[0], point[1], 8, 21, null);
        }
        
        // Skill 16 is greyed out in scenes 0, 6, 7 and 37, and also whenever supply row 33 is
        // empty.
        if ((world.scene == 0 || world.scene == 6 || world.scene == 7 || world.scene == 37) && shortcuts[slot] == 16
        		|| shortcuts[slot] == 16 && consumables[supplyOffset - 1][2] == 0)
        {
        	world.layout.drawFrame(g, world.layout.hudSprite, point[0], point[1], 8, 21, null);
        }
      }
      
      // Slots 0 and 1 use border frames 1 and 3, while slots 2 and 3 use frames 7 and 9.
      game.drawFrame(g, game.hudSprite, point[0] - 9, point[1] - 9, 6, slot < 2?2 * slot + 1:2 * (slot + 1) + 1, null);
    }

    point = game.framePosition(null, game.hudSprite, Layout.width / 2, Layout.height / 2, 0, 10);
    
    // When settings[7] is 0, the action button is greyed out unless inputMode is 1 and
    // World.actionDisabled is clear.
    if (game.settings[7] == 0)
    {
    	if (inputMode != 1)
      	{
          	world.layout.drawFrame(g, world.layout.hudSprite, point[0], point[1], 8, 21, null);
      	}
    	else if (World.actionDisabled)
    	{
    		world.layout.drawFrame(g, world.layout.hudSprite, point[0], point[1], 8, 21, null);
    	}
    }
    
    game.drawFrame(g, game.hudSprite, point[0] - 10, point[1] - 8, 6, 0, null);

    for (int index = 0; index < messages.size() / 2; index++)
    {
      	int position[];
      	// Only messages at or above their entry line Layout.height - 30 are drawn; new ones below
      	// it stay hidden until they rise.
      	if ((position = (int[])messages.elementAt(index * 2 + 1))[0] <= Layout.height - 30)
      	{
	        g.setColor(23295);
	        g.setColor(0x0);
	        Layout.drawText(messages.elementAt(index * 2).toString(), Layout.width / 2, position[0], g, 0, 0xFFFFFF, 17);
      	}
    }
    
    // The clip is restored to the full screen because the bar frames above were drawn through
    // narrower clip rectangles.
    g.setClip(0, 0, Layout.width, Layout.height);
  }
  
  public final boolean hasTarget()
  {
  	int tile;
    
    // A target exists when the tile ahead is nonzero and is neither 6 nor 7.
    if ((tile = world.frontTile(2, 0, false)) != 0 && tile != 6 && tile != 7)
    {
    	return true;
    }
    
    return false;
  }
  
  public final void grantRandomReward()
  {
  	Vector references = new Vector();
    	
    // Candidates are indices 0 to supplyTable.size()/2 - 2, each matched by its column 4 category.
    for (int index = 0; index <= game.supplyTable.size() / 2 - 2; index++)
    {	
      int category;
      // The tens digit must match rewardCategory; a units digit of 0 accepts any entry in that
      // group, so 30 matches 31 and 35 while 32 matches only 32.
      if ((category = game.lookup(game.supplyTable, index, 4, 0, null, false)) / 10 == rewardCategory / 10)
      {
      	if (rewardCategory % 10 == 0)
        {
        	references.addElement(index + "");
        }
      	else if (category % 10 == rewardCategory % 10)
        {
        	references.addElement(index + "");
        }
      }
    }
    	
    if (references.size() > 0)
    {
    	// One candidate is picked at random and granted as one supply with a message; when nothing
    	// matches, nothing is granted.
    	addItem((byte)Integer.parseInt(references.elementAt((byte)world.random(references.size())).toString()), 5, 1, true);
    }
  }
  
  public final void addProgress(int itemId, int product)
  {
  	for (int index = 0; index < 5; index++)
    {
    	// Quest rows 11-15 are scanned; a row with status 1 whose column 2 equals the item gains
    	// the amount in column 4, and only the first match counts.
    	if (world.quests[11 + index][0] == 1 && itemId == world.quests[11 + index][2])
      {
      	world.quests[11 + index][4] += product;
          	
        if (world.quests[11 + index][4] >= world.quests[11 + index][3])
        {
        	// Reaching the target in column 3 sets the status to 2 and queues event 9, but only if
        	// no other event is already pending.
        	world.quests[11 + index][0] = 2;
              
            if (world.pendingEvent == 0)
            {
            	world.pendingEvent = 9;
            }
        }
              	
        break;
      }
    }
  }
  
  public final short getCost(int itemId, boolean message)
  {
  	// The skill cost is column 3 of the skill table, cast to a byte.
  	byte cost = (byte)world.layout.lookup(world.layout.skillTable, itemId, 3, 0, null, false);
    	
    // Skill 16 costs nothing while supply row 33 has stock; otherwise its cost of 10000 is above
    // either stats[20] cap, so it cannot be cast.
    if (itemId == 16)
    {
    	if (world.player.consumables[supplyOffset - 1][2] > 0)
      {
    	  	return 0;
      }
    	
    	return 10000;
    }
        	
    return cost;
  }
}
