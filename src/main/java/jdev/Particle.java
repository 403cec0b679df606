/*
 * Runs one attack effect from start to finish: initialize seeds its position, animation, speed and
 * damage from the attacking Screen and an effect type, update advances it once per game tick, and
 * render draws the current frame. A particle with travel limit stats[2] == 0 plays in place and
 * strikes every overlapping actor on frames that carry a hit box; otherwise it moves a step per
 * update until findCollision reports a target or its travel budget runs out. state[3] is both the
 * animation row and the liveness flag: -1 means finished, after which update releases owner and
 * render draws nothing. decodeFrame refreshes the hit box, extra box and per-frame delay
 * multiplier that the other methods read, and applyHit filters targets before applyDamage computes
 * and applies the damage.
 */
package jdev;

import javax.microedition.lcdui.Graphics;

public final class Particle {
	/**
	 * Slots as read here: 0-1 tile position, 2 speed, 3 animation row or -1, 4 effect type, 5
	 * frame within the row, 8 direction, 12 the owner's side, 13 hit id, 14 whether the in-place
	 * hit scan runs.
	 */
	protected byte[] state;
	/**
	 * 0: x, 1: y, 2: travel limit, 3: travelled, 4: damage
	 */
	protected short[] stats; 
	/**
	 * Rows of frame ids; frames[state[3]][state[5]] is the id handed to painter.frameData.
	 */
	private short[][] frames;
	/* bits 0-3: frame delay, bits 10-15: speed, bits 16-31: collision arguments */
	private int param;
	private AppContext game;
	private Screen owner;
	/**
	 * Hit box relative to stats[0..1]; every decodeFrame call zeroes it, so it only holds data
	 * straight after a mode 1 read.
	 */
	private byte[] offset;
	protected byte[] extra;
	private byte tick;
	private byte tickRate; // multiplier of the frame delay
	/**
	 * Fixed start point for the type 23 chase, set once in initialize.
	 */
	private int lastX;
	private int lastY;

	public Particle(AppContext context) {
		game = context;
		state = new byte[15];
		// Row -1 keeps a fresh particle inactive until initialize runs.
		state[3] = -1;
		tickRate = 1;
		offset = new byte[4]; //x1,y1,x2,y2  
		extra = new byte[4]; 
		stats = new short[5];
	}

	/**
	 * Particles are reused, so every field update reads is reset here. decodeFrame(0, 0, 2) fills
	 * extra from the first frame of row 0. Types 22, 23 and 24 dereference owner, so it must be
	 * non-null for them; types 9 and 27 take their damage from the player instead.
	 */
	final void initialize(int sx, int sy, short[][] animInfo, int packedParam,
			int effectType, int direction, int attackType, Screen attacker,
			int hitId) {
		param = packedParam;
		frames = animInfo;
		owner = attacker;
		stats[3] = 0;

		stats[0] = (short) sx;
		stats[1] = (short) sy;
		if (owner != null) {
			state[10] = owner.skills[attackType][1];
		}

		// With param 0xC03 the speed is 3 and the frame delay (bits 0-3) is 3.
		state[2] = (byte) (param >> 10 & 63);

		state[8] = (byte) direction;
		state[3] = state[8];
		// Attack type 80 forces effect type 80 whatever effectType says.
		if (attackType == 80) {
			state[4] = 80;
		} else {
			state[4] = (byte) effectType;
		}
		state[5] = 0;
		state[6] = 0;
		state[9] = 1;
		state[7] = 0;
		state[11] = 0;
		state[12] = 0;
		tick = 0;
		tickRate = 1;
		extra[0] = 0;
		extra[1] = 0;
		extra[2] = 0;
		extra[3] = 0;
		/* hit id: a target is struck only once per id */
		state[13] = (byte) hitId;
		state[14] = 1;
		stats[4] = 0;
		decodeFrame(0, 0, 2);
		// state[12] records the owner's side; the hit scan in update only strikes actors whose
		// side differs.
		if (owner != null && owner.attrs[13] == 1) {
			state[12] = 1;
		}
		GameCanvas.readData(game.screen.effectTexts, attackType, 2, 0, null, false);
		switch (state[4]) {
		case 9:
			stats[2] = 0;
			state[7] = 0;
			state[11] = 0;
			// Skill level 2 and attrs[20] 10 give 300 + 80 + 50 = 430.
			stats[4] = (short) (300 + game.player.skills[9][1] * 40 + game.player.stats[20] * 5);
			break;
		case 22:
			// Rolls from attrs[10] up; the +1 lets attrs[11] itself be reached when random(n)
			// stays below n.
			stats[4] = (short) (owner.stats[10] + game.random(owner.stats[11]
					- owner.stats[10] + 1));
			stats[2] = 0;
			state[7] = 0;
			state[3] = 0;
			state[11] = 0;
			state[14] = 1;
			break;
		case 23:
			stats[4] = (short) (owner.stats[10] + game.random(owner.stats[11]
					- owner.stats[10] + 1));
			// Only type 23 travels with a budget: it adds state[2] = 6 per update against the
			// limit 120, so it ends after 20 updates. It starts half the owner's size ahead in
			// direction state[8].
			stats[2] = 120;
			state[7] = 0;
			stats[0] = (short) (stats[0] + AppContext.directionOffsets[state[8]][0]
					* owner.width / 2);
			stats[1] = (short) (stats[1] + AppContext.directionOffsets[state[8]][1]
					* owner.height / 2);
			lastX = stats[0];
			lastY = stats[1];
			state[3] = 0;
			state[2] = 6;
			state[11] = 1;

			break;
		case 24:
			stats[2] = 0;
			state[7] = 0;
			state[3] = 0;
			state[11] = 0;
			// One and a half times the roll, e.g. 40 becomes 60.
			stats[4] = (short) ((owner.stats[10] + game.random(owner.stats[11]
					- owner.stats[10] + 1)) * 3 / 2);
			break;
		case 27:
			stats[2] = 0;
			state[7] = 0;
			state[11] = 0;
			stats[4] = (short) (300 + game.player.skills[9][1] * 40 + game.player.stats[20] * 5);
			break;
		case 80:
			stats[2] = 0;
			state[7] = 0;
			// Type 80 never runs the in-place hit scan and deals no damage in applyHit.
			state[14] = 0;
			break;
		default:
			break;
		}
		short[] tile = game.toTile(stats[0], stats[1], null, true);
		state[0] = (byte) tile[0];
		state[1] = (byte) tile[1];
	}

	final void update() {
		if (state[3] == -1) {
			owner = null;
			game.dirtyFlags |= 2;
			return;
		}

		/* set when the animation wrapped around */
		boolean wrapped = false;
		// A frame lasts delay × tickRate ticks, and every tick when the delay is below 2. Delay 3
		// with tickRate 2 advances when tick reaches 6.
		if (state[3] >= 0 && frames != null) {
			tick++;
			tick %= 126;
			if ((param & 15) < 2 || tick % ((param & 15) * tickRate) == 0) {
				tick = 0;
				int rowLength = frames[state[3]].length;
				if (state[5] + 1 < rowLength) {
					state[5]++;
				} else {
					state[5] = 0;
					// Wrapping back to frame 0 marks the animation as played once, which ends
					// one-shot effects below.
					wrapped = true;
				}
				// Mode 0 reloads tickRate from the new frame, so each frame sets how long it
				// stays.
				decodeFrame(state[3], state[5], 0);
				game.dirtyFlags |= 1;
			}
		}

		if (state[3] == frames.length - 1 && state[7] == 1) {
			if (wrapped) {
				game.dirtyFlags |= 2;
				state[3] = -1;
				return;
			}
		} else if (stats[2] == 0) {
			if (wrapped)
			{
				// owner.flags[42] counts repeats: each ending spawns another effect and decrements
				// it.
				if (owner != null && owner.attrs[42] > 0) {
					owner.attrs[42]--;
					game.effects.spawn(owner.stats[0], owner.stats[1], owner.attrs[9],
							owner.skills[owner.attrs[44]][3], 1, owner);
				}
				// Clearing struck lets type 27 hit the same actors again from the next effect.
				for (int i = 0; i < game.actors.size(); i++) {
					((Screen) game.actors.elementAt(i)).struck = false;
				}
				game.dirtyFlags |= 2;
				state[3] = -1;
				return;
			}
			if (state[4] == 13 && state[5] == 7) {
				game.mapRenderer.shakeAxisLock = 1;
				game.mapRenderer.shakeTime = 4;
			}
			else if (state[4] == 11 && state[5] == 1) {
				game.mapRenderer.shakeAxisLock = 1;
				game.mapRenderer.shakeTime = 6;
			}

			// decodeFrame mode 1 returns 2 only when the frame has a hit box. A target must be
			// active, alive, on the other side and not already stamped with this hit id in
			// flags[41]; it is stamped after the hit so later frames skip it.
			if (state[4] != 80 && state[14] == 1) {
				if ((decodeFrame(state[3], state[5], 1) >> 1 & 1) == 1) {
					short[] hitBox = {
							(short) (offset[0] + stats[0]),
							(short) (offset[1] + stats[1]),
							(short) (offset[2] + stats[0]),
							(short) (offset[3] + stats[1]) };
					for (int i = 0; i < game.actors.size(); i++) {
						Screen actor = (Screen) game.actors.elementAt(i);
						if (actor.active && (!actor.isDead(true))
								&& (actor.attrs[13] == 1 ? 1 : 0) != state[12]
								&& actor.attrs[41] != state[13] && actor.overlaps(hitBox)) {
							if (actor.animations != null) {
								applyHit(actor, owner);
								actor.attrs[41] = state[13];
							}
						}
					}
					return;
				}
			}
		} else {
			// Types other than 23 never add to stats[3] here.
			if (stats[3] >= stats[2]) {
				state[3] = -1;
				switch (state[4]) {
				case 23:
					// Type 23 spawns a follow-up effect where it stops.
					game.effects.spawn(stats[0], stats[1], 0, 24, 18, owner);
					break;
				default:
					break;
				}
				return;
			}
			short[] nextPos;
			int particleSpeed = 3;
			if (state[4] == 23) { // homes in on the player
				nextPos = AppContext.chase(lastX, lastY, game.player.stats[0],
						game.player.stats[1], stats[0], stats[1], 6);
				particleSpeed = 1;
				stats[3] += state[2];
			} else {
				nextPos = game.nextPosition(stats[0], stats[1], state[2], state[8]);
			}
			short nextX = nextPos[0];
			short nextY = nextPos[1];
			// The step is tested before it is taken: a target other than owner receives the hit,
			// and owner itself ends the particle.
			Screen target = game.findCollision(nextX, nextY, (param >> 16) & 255, param >>> 24, owner, true, this, particleSpeed);

			if (target != null && target != owner) {
				applyHit(target, owner);
			} else if (target != null) {
				state[3] = -1;
			}

			// The position moves only when nothing was found, so a particle that hits stays where
			// it was.
			if (target == null) {
				stats[0] = nextX;
				stats[1] = nextY;
				short[] tile = game.toTile(stats[0], stats[1], null, true);
				state[0] = (byte) tile[0];
				state[1] = (byte) tile[1];
				game.dirtyFlags |= 2;
			}
		}
	}

	private void applyHit(Screen target, Screen attacker) {
		if (target != null) {
			// Targets filtered out by player invincibility, the flags[10] values listed (14 only
			// for non-players) or struck take nothing. toward[4] from facing becomes the damage type.
			if (game.player.invincibleTicks > 0 && target == game.player) {
				return;
			}
			if (target.attrs[10] == 16 || target.attrs[10] == 15 || target.attrs[10] == 37
					|| target.attrs[10] == 17 || target.attrs[10] == 19 || target.attrs[10] == 18
					|| target.attrs[10] == 26
					|| target.attrs[10] == 33 || target.attrs[10] == 44 || target.attrs[10] == 40
					|| target.attrs[10] == 14 && target != game.player || target.attrs[10] == 11
					|| target.attrs[10] == 48 || target.attrs[10] == 36 || target.attrs[10] == 43
					|| target.attrs[10] == 46 || target.attrs[10] == 30 || target.attrs[10] == 51)
				return;
			if (target.struck) {
				return;
			}
		}
		else {
			return;
		}
		byte[] toward = new byte[5];
		target.facing(toward, owner.stats[0], owner.stats[1]);
		switch (state[4]) {
		// Types 9, 22 and 24 return without ending the particle, so one effect can strike several
		// targets.
		case 9:
			applyDamage(target, toward[4], (short) 1, attacker);
			return;
		case 22:
		case 24:
			applyDamage(target, toward[4], (short) 0, attacker);
			return;
		case 80:
			break;
		case 23:
			state[3] = -1;
			game.effects.spawn(stats[0], stats[1], 0, 24, 18, owner);
			applyDamage(target, toward[4], (short) 0, attacker);
			return;
		case 27:
			target.struck = true;
			applyDamage(target, toward[4], (short) 1, attacker);
			break;
		default:
			return;
		}
		// Reached only by types 27 and 80, which end after one hit.
		state[3] = -1;
	}

	final void render(Graphics g, short[] clip) {
		if (state[3] < 0) {
			return;
		}
		// viewInfo[6..7] convert world coordinates to screen coordinates; the frame index is
		// clamped to the row length.
		int x = stats[0] + game.viewInfo[6];
		int y = stats[1] + game.viewInfo[7];
		game.screen.drawSprite(g, frames[state[3]], x, y, GameCanvas.cap(state[5],
				frames[state[3]].length - 1), -1, clip);
	}

	/**
	 * Reads frame data: mode 0 the frame delay, 1 the hit box, 2 the extra box.
	 */
	private int decodeFrame(int row, int frame, int mode) {
		// Offset is reset before any mode and tickRate before mode 0, so a mode 2 call or a missing
		// frame (frameData -1, returning 0) leaves a zero hit box, and a missing frame in mode 0
		// tickRate 1. Results: 1 for mode 0, 2 for a hit box, 4 for an extra box.
		offset[3] = 0;
		offset[2] = 0;
		offset[1] = 0;
		offset[0] = 0;
		if (mode == 0) {
			tickRate = 1;
		}
		int frameWord = game.screen.frameData(frames[row][frame]);
		if (frameWord == -1) {
			return 0;
		}
		int result = 0;
		switch (mode) {
		case 0:
			// Bits 26-29: a value of 2 makes this frame last twice the base delay.
			tickRate = (byte) (frameWord >> 26 & 15);
			result = 1;
			break;
		case 1:
			// Bits 13-25 index the hit rect and bits 0-12 the extra rect. A rect packs four bytes,
			// each biased by 128: byte 144 decodes to 16 and byte 112 to -16. A rect of 0 counts
			// as absent.
			int packedRect = game.screen.rect(frameWord >> 13 & 8191);
			if (packedRect != 0) {
				offset[0] = (byte) ((byte) (packedRect >>> 24) - 128);
				offset[1] = (byte) ((byte) (packedRect >> 16) - 128);
				offset[2] = (byte) ((byte) (packedRect >> 8) - 128);
				offset[3] = (byte) ((byte) packedRect - 128);
				result = 2;
			} 
			break;
		case 2:
			packedRect = game.screen.rect(frameWord & 8191);
			if (packedRect != 0) {				
				extra[0] = (byte) ((byte) (packedRect >>> 24) - 128);
				extra[1] = (byte) ((byte) (packedRect >> 16) - 128);
				extra[2] = (byte) ((byte) (packedRect >> 8) - 128);
				extra[3] = (byte) ((byte) packedRect - 128);
				result = 4;
			}
			break;
		default:
			break;
		}
		return result;
	}

	private void applyDamage(Screen target, byte damageType, short isSpecialEffect,
			Screen attacker) {
		target.attrs[41] = this.owner.attrs[13];
		// 10 means ×1.0 and 20 means ×2.0, applied as attrs[13] * crit / 10.
		int crit = 10; //attack critical rate
		// Chance in percent; the talent adds (t / 3 + 1) * 5 when its level t is a positive
		// multiple of 3, e.g. t = 3 adds 10.
		if (game.random(100) < attacker.critChance + attacker.stats[8] / 20 + attacker.bonuses[0]
				+ (target != game.player && game.player.equipSlots[0][4] % 3 == 0
						&& game.player.equipSlots[0][4] > 0 ? (game.player.equipSlots[0][4] / 3 + 1)
						* 5 : 0)) {
			crit = 20;
		}
		if (state[4] == 9) {
			crit = 10;
		}
		if (attacker != game.player) {
			// Defence subtracts attrs[9] / 5, then attrs[8] + attrs[12] cut per mille: 200 against
			// attrs[9] 50 gives 190, and a sum of 100 leaves 171.
			target.stats[13] = (short) (stats[4] - target.stats[9] / 5 - (stats[4] - target.stats[9] / 5)
					* (target.stats[8] + target.stats[12]) / 1000);
			target.stats[13] = (short) (target.stats[13] - target.stats[13] * game.player.skills[0][1] / 100);
			if (game.player.guardTicks > 0) {
				target.stats[13] /= 2;
			}
		} else {
			if (isSpecialEffect != 1) {
				// The player's attacks lose attrs[12] percent unless isSpecialEffect is 1.
				target.stats[13] = (short) (stats[4] - stats[4] * target.stats[12] / 100);
			} else {
				target.stats[13] = stats[4];
			}
			target.stats[13] = (short) (target.stats[13] + target.stats[13] * game.player.skills[4][1] / 100);
			if (game.player.boostTicks > 0) {
				target.stats[13] = (short) (target.stats[13] * 6 / 5);
			} 			
			if (state[4] == 9) {
				// Type 9 ignores the computed value: 1500, or 500 for kind bits 8-11.
				target.stats[13] = 1500;
				if ((target.kindBits >> 4 & 63) == 8 || (target.kindBits >> 4 & 63) == 9
						|| (target.kindBits >> 4 & 63) == 10 || (target.kindBits >> 4 & 63) == 11) {
					target.stats[13] = 500;
				}
			}
			if (game.player.buffTicks > 0) {
				target.stats[13] /= 2;
			}
			if (game.player.equipSlots[0][4] % 3 == 1) {
				// Talent level 4 gives talentTier 1 and a 15% increase.
				int talentTier = game.player.equipSlots[0][4] / 3;
				target.stats[13] += (short) (target.stats[13] * (talentTier + 2) * 5 / 100);
			}
			if (game.upgrades[0][1] == 1
					&& ((target.kindBits >> 4 & 63) == 5 || (target.kindBits >> 4 & 63) == 6 || (target.kindBits >> 4 & 63) == 7))
			{
				// The bonus percentage is doubled: a bonus of 10 adds 20%.
				target.stats[13] += (short) ((target.stats[13] << 1) * game.upgrades[0][0] / 100);
			}
			if (game.upgrades[1][1] == 1
					&& ((target.kindBits >> 4 & 63) == 8 || (target.kindBits >> 4 & 63) == 9|| (target.kindBits >> 4 & 63) == 10 || (target.kindBits >> 4 & 63) == 11))
			{
				target.stats[13] += (short) ((target.stats[13] << 1) * game.upgrades[1][0] / 100);
			}
			if (game.upgrades[2][1] == 1 && ((target.kindBits >> 4 & 63) == 3
							|| (target.kindBits >> 4 & 63) == 4 || (target.kindBits >> 4 & 63) == 8
							|| (target.kindBits >> 4 & 63) == 9 || (target.kindBits >> 4 & 63) == 10 || (target.kindBits >> 4 & 63) == 11))
			{
				target.stats[13] += (short) ((target.stats[13] << 1) * game.upgrades[2][0] / 100);
			}
			if (game.upgrades[4][1] == 1) {
				target.stats[13] += (short) ((target.stats[13] << 1) * game.upgrades[4][0] / 100);
			}
		}
		target.stats[13] = (short) (target.stats[13] * crit / 10);
		// Popup entry: value, digit-strip length for the crit or normal digit set, and the crit
		// factor.
		target.damagePopups.addElement(new short[] { target.stats[13],
				(short) (crit > 10 ? ((short[]) game.screen.critDigits.elementAt(1)).length
						: ((short[]) game.screen.digits.elementAt(1)).length),
				(short) crit });
		if (target.attrs[10] == 11) {
			target.attrs[21] = target.attrs[31];
			target.attrs[22] = target.attrs[32];
		}
		if (target != game.player) {
			game.player.comboCount++;
			game.player.comboTicks = 20;
		}
		if (target.attrs[10] != 31 && target.attrs[10] != 30) {
			target.setAction(damageType, damageType, 8);
			target.attrs[42] = 0;
		}
		if (target.attrs[39] == 1) {
			target.attrs[39] = 2;
		} 
		target.hp -= target.stats[13];
		// hp is clamped at zero and the hit action is set again for the killing blow.
		if (target.hp <= 0) {
			target.hp = 0;
			target.attrs[42] = 0;
			target.setAction(damageType, damageType, 8);
		}
		if (crit > 10) {
			target.attrs[43] = 6;
			target.attrs[45] = 4;
		}
		else {
			target.attrs[43] = 5;
			target.attrs[45] = 0;
		}
		/* show the target's info bar */
		if (target.attrs[13] > 1) {
			if (!game.bossInfoShown)
			{
				game.bossInfoShown = true;
				game.player.actionCountdown = 30;
				game.player.actionProgress[0] = target.maxHp;
				game.player.actionProgress[1] = target.hp;
				game.player.actionProgress[2] = target.attrs[5];
				game.player.actionProgress[3] = target.attrs[13];
				game.player.actionProgress[4] = target.attrs[24];
				String[] nameOut = {""};
				GameCanvas.readData(game.screen.nameTexts, target.nameId, 0, 0, nameOut, false);
				game.player.actionLabel = nameOut[0];
			} else if (target.attrs[13] == game.player.actionProgress[3]) {
				game.player.actionCountdown = 30;
				game.player.actionProgress[1] = target.hp;
			}
		}
	}

}
