/**
 * Simulates one kart on a looping track made of 1024-unit segments, and keeps most shared race
 * state in RaceCanvas statics. Position along the track is trackIndex plus an offset from 0 to
 * 1023, and position is the sideways coordinate. Each frame, update turns the steering and brake
 * keys into steerOffset and targetSpeed, while updateAi picks a lane slot, a speed and a state
 * relative to RaceCanvas.playerCar. Most of their paths end in move, which eases speed, applies
 * sideways force, advances along the track and simulates jumps. tickState then runs the timed
 * action that setAction started, and collideWith, avoidObstacles and requestAction pick that
 * action on contact. draw, drawEffect and drawCarBody project the kart's track position to screen
 * coordinates and drive RaceCanvas sprite slots.
 */
public final class Kart {
	public byte kind;
	/**
	 * Bit 0 is set while a brake key is held, and after laps passes 3. Bit 1 marks the kart
	 * airborne: move sets it at take-off and clears it on landing, and it also disables steering
	 * and the bounds check. Bit 2 is set by tickState while isOutOfBounds holds.
	 */
	public int flags;

	public boolean active;
	/**
	 * AI phase read by updateAi: 0 cruises in a lane, 1 runs alongside the player, 3 waits far
	 * ahead and 4 waits behind. reset sets -1, which no case of the switch handles, so the kart
	 * idles until a state is assigned.
	 */
	public int state;
	/**
	 * Row index into racerTable, and -1 after reset. draw and drawEffect skip kind 1 karts whose
	 * slot is negative.
	 */
	public int slot;
	/**
	 * One-shot flag shared by all karts: move clears it on every call, and a kind 1 kart drops its
	 * steer argument unless updateAi set this flag just before the call.
	 */
	public static boolean steered;
	/**
	 * Per-kart tuning read by index. [0] and [1] set the lateral build-up and decay rates, [2] the
	 * AI steering rate and turnDirection thresholds, [3] the player steer offset, [4] the push
	 * strength in percent, [5] the width, [6] the along-track collision length, and [7] and [8]
	 * the effect sprite offsets.
	 */
	public short[] stats;
	/**
	 * [0] is the grip that move uses when slowing, and [1] is the acceleration limit.
	 */
	public int[] speedTable;
	/**
	 * Target speeds read at powerIndex + 1, so braking's powerIndex of -1 selects [0].
	 */
	public int[] powerTable;
	public int width;
	public byte powerIndex;
	/**
	 * move turns this into track distance as speed * dt / 2560 and stores the result in drift.
	 */
	public int speed;
	/**
	 * The speed change that move applies in a single call, already scaled by the frame time.
	 */
	public int slip;
	/**
	 * Distance covered in the last step; setTrackPosition instead sets it to the raw offset
	 * difference.
	 */
	public int drift;
	public int targetSpeed;
	/**
	 * Builds toward ±32768 while steering and is clamped there in move.
	 */
	public int lateralSpeed;
	public int turnRate;
	public int sideForce;
	/**
	 * sideForce saved before move adds the road pull; collideWith reads it to tell which kart
	 * moved into the other.
	 */
	public int lastSideForce;
	/**
	 * For kind 0, move sets -2 to 2 by comparing sideForce with stats[2] and stats[2] / 8;
	 * otherwise only -1, 0 or 1 is used.
	 */
	public byte turnDirection;
	public int trackIndex;
	public int prevTrackIndex;
	/**
	 * Sideways coordinate with 0 at the road centre; the road edges lie at
	 * ±RaceCanvas.roadHalfWidth.
	 */
	public int position;
	public int prevPosition;
	public int offset;
	public int prevOffset;
	/**
	 * Vertical height built up in move; lift is this minus offsetStep, the road's own height term.
	 */
	public int traction;
	/**
	 * Highest traction reached during the current jump.
	 */
	public int peakTraction;
	public int lift;
	/**
	 * Vertical velocity during a jump; move reduces it every frame while the kart is airborne.
	 */
	public int impulse;
	/**
	 * Impulse at take-off; the first bounce restarts with this value shifted right by 2.
	 */
	public int maxImpulse;
	/**
	 * Milliseconds airborne since take-off or the last landing; the first landing uses it to damp
	 * speed.
	 */
	public int roll;
	public int bounceCount;
	/**
	 * Wall-clock time of the last take-off; the horizon follows lift only once 1000 ms have passed
	 * since then.
	 */
	public static long hitTime;
	public int heading;
	/**
	 * 0, 1 or 2 for a negative, zero or positive heading / 320; it picks the frame row in
	 * drawCarBody.
	 */
	public byte headingBand;
	/**
	 * Vertical term added to traction in move, reduced each frame and set back to 0 at take-off
	 * and landing.
	 */
	public int airTime;
	public int shake;
	/**
	 * Current timed action, run by tickState: 1 and 2 last 560 ms, 3, 4, 7 and 8 last 400 ms, 5
	 * and 6 last 350 ms, and 9 lasts 1600 ms and ends in reset. 0 means none.
	 */
	public byte action;
	/**
	 * Milliseconds elapsed in the action; setAction sets it to -1 so tickState can detect the
	 * first frame.
	 */
	public int actionTimer;
	/**
	 * Push amount handed to applyPush while the action runs.
	 */
	public int actionParam;
	/**
	 * Marks the pusher in a side collision. drawCarBody then draws it upright, and tickState skips
	 * the 200 ms cooldown when the action ends.
	 */
	public boolean brakeLock;
	/**
	 * Side a rear-ended kart was struck from, 1 or 2; drawCarBody uses it to choose the direction
	 * of the effect.
	 */
	public byte facing;
	/**
	 * move negates speed around the distance step, so the kart travels backwards while the stored
	 * speed stays positive.
	 */
	public boolean reversed;
	/**
	 * -1 after reset, and 0 when the kart first enters state 1.
	 */
	public int stallTimer;
	/**
	 * Milliseconds since the kart last sat in the player's lane while chasing; compared with
	 * racerTable[slot][3].
	 */
	public int resetTimer;
	/**
	 * Milliseconds after a side push during which state 1 holds its current sideways position.
	 */
	public int cooldown;
	/**
	 * Used in state 4: it rises while the player is fast and falls three times as fast otherwise.
	 */
	public int waitTimer;
	/**
	 * RaceCanvas slot indices for this kart's sprites; -1 marks a freed entry.
	 */
	public int[] sprites;
	/**
	 * Rows indexed by slot. [0] scales the spawn speed by /256, [2] is the stall limit, [3] the
	 * chase delay, [6] the text id offset, and [5] is copied into [4] by recordSlot.
	 */
	public static int[][] racerTable;
	public static int[][] slotStats;
	public static int[][] slotParams;
	public static int[][] trackSettings;
	/**
	 * Shared lean from -4 to 4 that update derives from the camera lag; drawCarBody shows frame 2
	 * - leanFrame.
	 */
	public static byte leanFrame;

	/**
	 * Claims one RaceCanvas sprite slot per requested sprite, and leaves sprites null when
	 * spriteCount is zero or less, in which case release skips freeing. Both speed tables start as
	 * seven zeros, so stats and the tables must be filled before update or move.
	 */
	public Kart(int kind, int spriteCount) {
		this.kind = (byte) kind;
		if (spriteCount > 0) {
			this.sprites = new int[spriteCount];
			for (int i = 0; i < spriteCount; i++) {
				this.sprites[i] = RaceCanvas.allocSlot(-1);
			}
		} else {
			this.sprites = null;
		}
		this.speedTable = new int[7];
		this.powerTable = new int[7];
	}

	/**
	 * Tests two karts for a hit. First it checks the sideways spans, counting a swap of sides
	 * since the last step as a hit. It then cancels the hit when deltaX is at least limitB ahead
	 * or at least limitA away in either direction. The exception is a kart that was level or ahead
	 * last step (deltaY >= 0) and is now behind, which keeps the hit. With limitA 100 and limitB
	 * 80, deltaX 90 cancels, while deltaX -150 with deltaY 20 stays a hit.
	 */
	public final boolean checkCollision(int posA, int sizeA, int prevA, int posB,
			int sizeB, int prevB, int deltaX, int deltaY, int limitA, int limitB) {
		// Sizes are halved so each span is centre ± half.
		int halfA = sizeA >> 1;
		int halfB = sizeB >> 1;
		// overlapping now, or the two cars swapped sides since the last step
		boolean overlap = (posA + halfA >= posB - halfB) && (posA - halfA <= posB + halfB)
				|| ((prevA > prevB) && (posA <= posB))
				|| ((prevA < prevB) && (posA >= posB));
		if (overlap && (deltaX >= 0 && deltaX >= limitB || Math.abs(deltaX) >= limitA)) {
			overlap = false;
			if (deltaY >= 0 && deltaX < 0) {
				overlap = true;
			}
		}
		return overlap;
	}

	public final boolean collideWith(Kart other, int step) {
		// No contact once the race is over, when the karts are two segments (2048) or more apart
		// along the track, when one is airborne and the other isn't, or when either waits in state
		// 4.
		if (RaceCanvas.laps > 3) {
			return false;
		} else if (Math.abs(getDeltaX(this, other)) >= 2048) {
			return false;
		} else if (((flags & 2) != 0) != ((other.flags & 2) != 0)) {
			return false;
		} else if (state == 4 || other.state == 4) {
			return false;
		}
		// stats[5] goes in as the sideways size and stats[6] as the along-track limit for each
		// kart.
		short limitA = stats[5];
		short limitAHalf = stats[6];
		int posA = position;
		int posB = other.position;
		int deltaX = getDeltaX(this, other);
		int deltaY = getDeltaY(this, other);
		short sizeB = other.stats[5];
		short limitBHalf = other.stats[6];
		boolean hit = checkCollision(posA, limitA, prevPosition,
				posB, sizeB, other.prevPosition, deltaX, deltaY, limitAHalf, limitBHalf);
		if (!hit) {
			return false;
		}
		// deltaX is this kart's track point minus the other's. Any nonzero value is handled as a
		// rear-end hit, and exactly 0 as side by side.
		if (deltaX != 0) {
			// rear-end hit
			if (action == 1 || other.action == 1) {
				return false;
			}
			// In the rear-end branch this kart is always the attacker, whichever of the two is
			// ahead.
			Kart attacker = this;
			Kart victim = other;
			// A reversed attacker makes the victim crash with action 9, and stops itself with a
			// bump.
			if (attacker.reversed) {
				victim.setAction(9, true);
				attacker.speed = 0;
				attacker.setAction(1, true);
			} else if (attacker.action != 1) {
				if (kind == 1) {
					attacker.actionParam = 1666;
				}
				// With getHealth at a fixed 100, the victim loses 8 * 100 / 100 = 8 percent of its
				// speed.
				if (attacker.getHealth() < 8) {
					victim.applyDamage(100);
				} else {
					victim.applyDamage(8 * 100 / attacker.getHealth());
				}
				if (attacker.getHealth() <= 0) {
					RaceCanvas.fadeTimer = 1800;
					actionParam = 233;
					attacker.setAction(posA > posB ? 8 : 7, true);
				} else {
					attacker.setAction(1, true);
				}
				// The attacker takes the victim's speed after the 8 percent cut. The victim then
				// loses a further 5 percent, or 10 percent when the attacker is kind 1.
				attacker.speed = victim.speed;
				victim.setAction(2, true);
				// facing 2 means the attacker was further right.
				victim.facing = posA > posB ? (byte) 2 : (byte) 1;
				if (attacker.kind != 1) {
					victim.speed = victim.speed * 95 / 100;
				} else {
					victim.speed = victim.speed * 90 / 100;
				}
			}
			short victimWidth = victim.stats[6];
			// Puts the attacker behind or ahead by the victim's stats[6]: a victim at index 5,
			// offset 1000, with length 200 places the attacker at index 6, offset 176.
			attacker.setTrackPosition(victim.trackIndex, victim.offset, victimWidth);
		} else if (deltaX == 0) {
			// side-by-side hit
			int ownSide = lastSideForce;
			int otherSide = other.lastSideForce;
			int otherPushes;
			// otherPushes is 1 when both karts had the same prevPosition, or when the other kart's
			// lastSideForce pointed toward this one (other on the left pushing right, or on the
			// right pushing left).
			if (other.prevPosition != prevPosition
					&& (other.prevPosition >= prevPosition || otherSide <= 0)
					&& (other.prevPosition <= prevPosition || otherSide >= 0)) {
				otherPushes = 0;
			} else {
				otherPushes = 1;
			}
			int ownPushes;
			// ownPushes is the same test for this kart's own lastSideForce toward the other.
			if (other.prevPosition != prevPosition
					&& (other.prevPosition >= prevPosition || ownSide >= 0)
					&& (other.prevPosition <= prevPosition || ownSide <= 0)) {
				ownPushes = 0;
			} else {
				ownPushes = 1;
			}
			Kart pusher;
			Kart pushed;
			// If neither moved inward, this kart pushes only when its force is nonzero and the
			// other's is zero. If both moved inward, the larger |lateralSpeed| pushes, and a tie
			// goes to the other kart.
			if (ownPushes == 0 && otherPushes == 0) {
				pusher = otherSide == 0 && ownSide != 0 ? this : other;
				pushed = otherSide == 0 && ownSide != 0 ? other : this;
			} else if (ownPushes == 1 && otherPushes == 0) {
				pusher = this;
				pushed = other;
			} else if (ownPushes == 0 && otherPushes == 1) {
				pusher = other;
				pushed = this;
			} else {
				pusher = Math.abs(other.lateralSpeed) >= Math.abs(this.lateralSpeed) ? other : this;
				pushed = Math.abs(other.lateralSpeed) >= Math.abs(this.lateralSpeed) ? this : other;
			}
			// The pushed kart gets action 3 when it was to the right of the pusher and 4 when it
			// was to the left; the pusher gets the opposite.
			int pushedAction = pushed.prevPosition > pusher.prevPosition ? 3 : 4;
			int pusherAction = pushed.prevPosition > pusher.prevPosition ? 4 : 3;
			// Push amount is (233 * |pusher lateralSpeed| / 32768 + 233) * stats[4] / 100. With
			// lateralSpeed 16384 and stats[4] 100 that is (116 + 233) = 349, and a full 32768
			// gives 466.
			pushed.actionParam = 233;
			pushed.actionParam *= Math.abs(pusher.lateralSpeed);
			pushed.actionParam /= 32768;
			pushed.actionParam += 233;
			pushed.actionParam *= pusher.stats[4];
			pushed.actionParam /= 100;
			// A player steering hard enough for turnDirection ±2 always pushes with 500.
			if (pusher == RaceCanvas.playerCar && Math.abs(pusher.turnDirection) == 2) {
				pushed.actionParam = 500;
			}
			// The pusher loses half its speed.
			pusher.applyDamage(50);
			if (pusher.getHealth() <= 0) {
				pusher.setAction(pushedAction == 3 ? 7 : 8, true);
				pusher.actionParam = 333;
				pusher.position = pushed.position;
			}
			if (pushed.getHealth() <= 0) {
				RaceCanvas.fadeTimer = 1800;
				pushed.setAction(pushedAction == 3 ? 8 : 7, true);
				pushed.actionParam = 333;
			} else {
				pushed.setAction(pushedAction, true);
				pushed.brakeLock = false;
				if (pusher.getHealth() > 0) {
					pusher.setAction(pusherAction, true);
					// The pusher recoils with a quarter of the push, and brakeLock marks it as the
					// pusher for drawing and cooldown.
					pusher.actionParam = pushed.actionParam / 4;
					pusher.brakeLock = true;
				}
			}
			pusher.lateralSpeed = 0;
			// Separates the karts by the wider of the two widths plus 10. With the pusher at 0,
			// widths 120 and 140, and the pusher further right, the pushed kart ends at -150.
			short gapWidth = pusher.stats[5];
			if (pusher.stats[5] < pushed.stats[5]) {
				gapWidth = pushed.stats[5];
			}
			if (pusher.prevPosition > pushed.prevPosition) {
				pushed.position = pusher.position - gapWidth - 10;
			} else {
				pushed.position = pusher.position + gapWidth + 10;
			}
			// Setting prevPosition equal to position stops the next collision test from seeing a
			// side swap.
			pushed.prevPosition = pushed.position;
			pushed.lateralSpeed = 0;
		}
		return true;
	}

	/**
	 * Sorts each pair first, then tests aMin < bMax and aMax >= bMin. The test is not symmetric:
	 * (0,10) against (10,20) overlaps, while (10,20) against (0,10) does not.
	 */
	public static final boolean rangesOverlap(int aMin, int aMax, int bMin, int bMax) {
		if (aMin > aMax) {
			int tmp = aMin;
			aMin = aMax;
			aMax = tmp;
		}
		if (bMin > bMax) {
			int tmp = bMin;
			bMin = bMax;
			bMax = tmp;
		}
		if (aMin < bMax && aMax >= bMin) {
			return true;
		}
		return false;
	}

	/**
	 * A request for the action already running is dropped. For the player, it clears all sideways
	 * motion and starts the action at once, with push 1500 for a crash (9) or 333 for an edge
	 * bounce (5 or 6). For any other kart, every request is ignored while the player is crashing;
	 * otherwise it becomes a spin-off to the nearer road edge.
	 */
	public final void requestAction(int type) {
		if (type == action) {
			return;
		} else if (this == RaceCanvas.playerCar) {
			if (type == 9) {
				actionParam = 1500;
			} else if (type == 5 || type == 6) {
				actionParam = 333;
			}
			lateralSpeed = 0;
			sideForce = 0;
			turnRate = 0;
			setAction(type, true);
			return;
		} else if (RaceCanvas.playerCar.action == 9) {
			return;
		} else {
			int roadHalf = RaceCanvas.roadHalfWidth;
			// Left of centre pins the kart to the left edge with action 8; centre or right pins it
			// to the right edge with action 7.
			if (position < 0) {
				position = -roadHalf;
				setAction(8, true);
			} else {
				position = roadHalf;
				setAction(7, true);
			}
			actionParam = 333;
			RaceCanvas.fadeTimer = 1800;
			return;
		}
	}

	/**
	 * Checks this kart against walls and track objects in the current segment and starts an action
	 * on contact. It stops after the first wall response, and checks at most one segment's sprite
	 * code.
	 */
	public final void avoidObstacles(int dt) {
		int isPlayer = this == RaceCanvas.playerCar ? 1 : 0;
		if (RaceCanvas.laps > 3) {
			return;
		}
		// halfW is half of stats[5], the kart's width.
		int halfW = stats[5] / 2;
		int blockSel;
		// Bits 2-3 of the segment flag: value 2 or 3 walls the left edge, and 1 or 3 walls the
		// right edge.
		int blockLeft = (blockSel = (RaceCanvas.segmentFlag[trackIndex] & 0xc) >> 2) != 3 && blockSel != 2 ? 0 : 1;
		int blockRight = blockSel != 3 && blockSel != 1 ? 0 : 1;
		int limitLeft;
		// Walls stop the kart's side at the road edge: its centre is limited to ±(roadHalfWidth -
		// halfW).
		int limitRight = -(limitLeft = -RaceCanvas.roadHalfWidth + halfW);
		if (position < limitLeft && blockLeft != 0) {
			position = limitLeft;
			requestAction(5);
			return;
		}
		if (position > limitRight && blockRight != 0) {
			position = limitRight;
			requestAction(6);
			return;
		}
		// The span runs over both prevPosition and position, widened by halfW, so a kart that
		// crossed a thin obstacle within a single step still meets it.
		int lo = (position <= prevPosition ? position : prevPosition) - halfW;
		int hi = (position >= prevPosition ? position : prevPosition) + halfW;
		short seg = RaceCanvas.segmentSprite[trackIndex];
		boolean wrapped = false;
		// An empty segment falls back to the previous segment's sprite. wrapped then skips the
		// shape and pickup tests, leaving only the 0x1000 and out-of-bounds cases.
		if (seg == 0 && trackIndex > 0) {
			seg = RaceCanvas.segmentSprite[trackIndex - 1];
			if (seg != 0) {
				wrapped = true;
			}
		}
		if (seg == 0) {
			return;
		}
		// Sprite code layout: the top 4 bits give the kind, 0x800 mirrors the shape to the other
		// side, and the low 11 bits index the sprite tables.
		short segCode = seg;
		int kindBits = segCode & 0xf000;
		// flagged reflects bit 2, which tickState sets while the kart is out of bounds.
		int flagged = ((flags & 4) != 0) ? 1 : 0;
		int mirrored = segCode & 0x800;
		int spriteIdx = segCode & 0x7ff;
		// Kind bits 0x5000 are shape obstacles and are only tested for the player. spriteZ packs
		// two part indices of 7 bits each and a 2-bit mode: modes 1 and 3 allow stopping the kart,
		// modes 2 and 3 allow pushing it aside, and mode 0 does nothing.
		if (kindBits == 20480 && isPlayer != 0) {
			int packed;
			int slotA = (packed = RaceCanvas.spriteZ[spriteIdx]) & 0x7f;
			int slotB = (packed & 0x3f80) >> 7;
			int kindB;
			int pushEnabled = (kindB = (packed & 0xc000) >> 14) != 2 && kindB != 3 ? 0 : 1;
			int stopEnabled = kindB != 1 && kindB != 3 ? 0 : 1;
			// Only the two parts named in the packed word are tested.
			for (int part = 0; part < RaceCanvas.spriteParts[spriteIdx]; part++) {
				if (part != slotA && part != slotB) {
					continue;
				}
				short[] parts = RaceCanvas.spriteShapes[spriteIdx][part];
				// A stop is allowed only in the kart's first frame in a new segment or while its
				// offset is at most 512.
				boolean clear = trackIndex != prevTrackIndex || offset <= 512;
				// A type 3 part with zero y whose [1] equals [3] is treated as a single vertical
				// edge at x = [1].
				if (parts[0] == 3 && !wrapped) {
					short shapeY = parts[2];
					int edge = parts[1];
					short shapeEnd = parts[3];
					if (shapeY == 0 && edge == shapeEnd) {
						if (mirrored != 0) {
							edge = -edge;
						}
						if (kindB != 0 && lo <= edge && hi >= edge) {
							boolean handled = false;
							// Heading straight, or within 50 of the edge, counts as a head-on hit
							// and crashes the kart with action 9.
							if (clear && (turnDirection == 0 || position > edge
									- 50 && position < edge + 50) && stopEnabled != 0) {
								requestAction(9);
								handled = true;
							}
							if (handled || pushEnabled == 0) {
								continue;
							}
							// Otherwise the kart goes back to the side it came from, with its body
							// just touching the edge. For edge 200, halfW 60 and prevPosition 150,
							// it ends at 140 with action 6.
							if (prevPosition < edge) {
								position = edge - halfW;
								prevPosition = position;
								requestAction(6);
							} else {
								position = edge + halfW;
								prevPosition = position;
								requestAction(5);
							}
						}
					}
				} else if (parts[0] == 1 && !wrapped) {
					// Type 1 is a span from parts[1] over width parts[3]. The push-out below goes
					// from its centre by half that width.
					int edgeA = parts[1];
					int edgeB = edgeA + parts[3];
					short shapeY = parts[2];
					// Mirroring negates both ends, so edgeA can be the larger; rangesOverlap sorts
					// them.
					if (mirrored != 0) {
						edgeA = -edgeA;
						edgeB = -edgeB;
					}
					if (shapeY == 0 && kindB != 0 && rangesOverlap(lo, hi, edgeA, edgeB)) {
						// Same stop-or-push choice as the single edge, but tested against the
						// whole span.
						boolean handled = false;
						if (clear && (turnDirection == 0 || rangesOverlap(position - 50,
								position + 50, edgeA, edgeB)) && stopEnabled != 0) {
							requestAction(9);
							handled = true;
						}
						if (handled || pushEnabled == 0) {
							continue;
						}
						// Span 100..180 with halfW 60, approached from the left: centre 140 - 60 -
						// 40 gives 40.
						if (prevPosition < edgeA) {
							position = (edgeA + edgeB) / 2 - halfW - parts[3] / 2;
							prevPosition = position;
							requestAction(6);
						} else {
							position = (edgeA + edgeB) / 2 + halfW + parts[3] / 2;
							prevPosition = position;
							requestAction(5);
						}
					}
				}
			}
			return;
		} else if (segCode == 4096 && offset < 512) {
			// Code exactly 0x1000 in the first half of a segment crashes the kart only while it is
			// out of bounds.
			if (flagged != 0) {
				requestAction(9);
				return;
			}
		} else if (segCode != 4097 && (segCode != 4096 || offset < 512)) {
			// Kind bits 0x3000 are pickups or objects, tested only for kind 0 karts and not for
			// the previous segment's sprite.
			if (kindBits == 12288 && !wrapped && kind == 0) {
				short spriteX = RaceCanvas.objectOffsetX[spriteIdx];
				int objType = RaceCanvas.objectType[spriteIdx] & 0xff;
				int objWidth = RaceCanvas.pickupDepth[objType];
				int prevOff = prevOffset;
				// A kart that entered this segment in this step is treated as coming from offset
				// 0.
				if (prevTrackIndex < trackIndex) {
					prevOff = 0;
				}
				// With w = objWidth / 2 + stats[6] / 2, a forward step whose old and new offsets
				// both lie within w of 512 returns with no effect. For objWidth 100 and stats[6]
				// 200 that band is 362..662, so prevOff 400 and offset 500 return.
				if (offset < 512 + (objWidth / 2 + stats[6] / 2)
						&& prevOff > 512 - (objWidth / 2 + stats[6] / 2)
						&& prevOff < offset) {
					return;
				}
				// Bit 0 of these flags slows the kart, and bit 1 marks an item that is collected
				// instead of hit.
				byte pickupFlags = RaceCanvas.pickupTypeA[objType];
				if (rangesOverlap(position - halfW, position + halfW,
						spriteX - (objWidth >> 1), spriteX + (objWidth >> 1))) {
					// posX is the object's sideways offset from the kart as a percent of the
					// combined half widths, and posY is 110 - |posX|. Both are scaled by player
					// speed >> 8 and divided by 10 * max(objWidth, 2) / 2. An offset of 50 with
					// halfW 60 and objWidth 80 gives 50 and 60, and at speed 2560 these become 500
					// / 400 = 1 and 600 / 400 = 1.
					RaceCanvas.posX = (spriteX - position) * 100
							/ (halfW + (objWidth >> 1));
					RaceCanvas.posY = 110 - Math.abs(RaceCanvas.posX);
					RaceCanvas.posX *= RaceCanvas.playerCar.speed >> 8;
					RaceCanvas.posY *= RaceCanvas.playerCar.speed >> 8;
					RaceCanvas.posX /= 10 * ((objWidth < 2 ? 2 : objWidth) >> 1);
					RaceCanvas.posY /= 10 * ((objWidth < 2 ? 2 : objWidth) >> 1);
					// A collectable item overwrites this segment's sprite code with -4096 and
					// resets roadPhase.
					if ((pickupFlags & 2) != 0 && RaceCanvas.pickupInfo[objType] != null) {
						RaceCanvas.segmentSprite[trackIndex] = -4096;
						RaceCanvas.roadPhase = 0;
					}
					// For non-collectable objects, a head-on touch crashes the kart, while a
					// glancing one bounces it by turnDirection: positive gives 6 and negative
					// gives 5.
					if (turnDirection == 0 || rangesOverlap(position - 50,
							position + 50, spriteX - objWidth / 2,
							spriteX + objWidth / 2)) {
						if ((pickupFlags & 2) == 0) {
							requestAction(9);
						}
					} else if (turnDirection > 0) {
						if ((pickupFlags & 2) == 0) {
							requestAction(6);
						}
					} else if ((pickupFlags & 2) == 0) {
						requestAction(5);
					}
					// Slowing objects take 33 percent of the current power step off speed, down to
					// no less than 0.
					if ((pickupFlags & 1) != 0) {
						speed -= powerTable[powerIndex + 1] * 33 / 100;
						if (speed < 0) {
							speed = 0;
						}
					}
				}
			}
		} else if (isOutOfBounds()) {
			// Code 0x1001, or 0x1000 past offset 512, puts an out-of-bounds kart back with its
			// side on the road edge and bounces it inward.
			position = (RaceCanvas.roadHalfWidth - (stats[5] >> 1))
					* (position > 0 ? 1 : -1);
			if (position > 0) {
				requestAction(6);
				return;
			}
			requestAction(5);
			return;
		}
	}

	/**
	 * Every action starts with actionTimer at -1, which tickState uses as a first-frame marker.
	 * facing is cleared here, so callers that set facing must do so after this call, as
	 * collideWith does.
	 */
	public final void setAction(int type, boolean immediate) {
		action = (byte) type;
		actionTimer = -1;
		facing = 0;
	}

	/**
	 * Frame is num * frameCount / denom, clamped to the last frame. It returns true when clamped
	 * or when the slot is free (state -1). With 8 frames, 300 / 400 gives frame 6, and 400 / 400
	 * clamps to 7 and returns true.
	 */
	public final boolean stepAnimation(int slotIdx, int animState, int x, int y,
			int num, int denom) {
		if (RaceCanvas.slotState[slotIdx] == -1) {
			return true;
		}
		boolean hitEnd = false;
		RaceCanvas.setAnimState(slotIdx, animState);
		int frameCount = RaceCanvas.spriteCounts[RaceCanvas.slotState[slotIdx]][RaceCanvas.slotSeq[slotIdx]] & 0xff;
		int frame;
		if ((frame = num * frameCount / denom) > frameCount - 1) {
			frame = frameCount - 1;
			hitEnd = true;
		}
		RaceCanvas.setAnimFrame(slotIdx, frame);
		RaceCanvas.playAnim(slotIdx, x, y);
		return hitEnd;
	}

	public final void draw(int visIndex) {
		// Drawing is clipped to a 96 x 46 area starting at y 10.
		RaceCanvas.screenGraphics.setClip(0, 10, 96, 46);
		if (!active || kind == 1 && slot < 0) {
			return;
		}
		// The vis tables give a camera-relative point for this view index. The curve terms scale
		// with offset in thousandths, so the kart slides along the segment's curve.
		int curveA = RaceCanvas.visCurveA[visIndex] * offset / 1000;
		int curveB = RaceCanvas.visCurveB[visIndex] * offset / 1000;
		int curveC = RaceCanvas.visCurveC[visIndex] * offset / 1000;
		int x = curveA + position + RaceCanvas.visOffsetX[visIndex];
		int depth = curveB + RaceCanvas.visDistance[visIndex];
		int height = curveC + RaceCanvas.visOffsetZ[visIndex];
		// A zero depth is bumped to 1 so the divisions below can't divide by zero.
		if (depth == 0) {
			depth = 1;
		}
		// Perspective divide around screen x 48: x 500 at depth 1000 gives 48 + 40 = 88, and scale
		// is 327680 / 1000 = 327.
		int screenX = 48 + x * 80 / depth;
		int screenY = RaceCanvas.screenCenterY - (height) * 80 / depth;
		int scale = 327680 / depth;
		boolean inactive = (action == 7 || action == 8
				|| getHealth() <= 0);
		int layer = 0;
		if (kind == 1) {
			layer = 2;
			// A kind 1 body is drawn in slot 12 while the kart is alive, or for the first 80 ms of
			// a spin-off.
			if (!inactive || actionTimer < 80) {
				RaceCanvas.slotAnim[12] = (byte) RaceCanvas.cursorPos;
				RaceCanvas.setAnimState(12, 2);
				RaceCanvas.setCamera(12, screenX, screenY - shake, scale, 0);
			}
		}
		int topHeight = height + lift;
		int topY = RaceCanvas.screenCenterY - topHeight * 80 / depth;
		// After 80 ms of a spin-off, only the effect sprite in the player's slot 1 is drawn, at
		// the lifted height.
		if (inactive && actionTimer >= 80) {
			RaceCanvas.setAnimState(RaceCanvas.playerCar.sprites[1], layer);
			RaceCanvas.playAnim(RaceCanvas.playerCar.sprites[1], screenX, topY);
			return;
		}
		if (kind == 1) {
			if (action == 3 || action == 4 || action == 7 || action == 8) {
				int effectKind = 0;
				if (action == 3) {
					effectKind = 0;
				} else if (action == 4) {
					effectKind = 1;
				}
				// Side-push effects play across 400 ms, driven by actionTimer.
				if (actionTimer < 400) {
					stepAnimation(RaceCanvas.playerCar.sprites[1], effectKind, screenX,
							topY, actionTimer, 400);
				}
			}

			if (kind != 0 && state != 4) {
				drawEffect(visIndex);
			}
		}
	}

	/**
	 * Draws a text label above a kind 1 kart that is alive, during game state 16, and no more than
	 * 250 units behind the player along the track. The text id is 226 plus racerTable[slot][6].
	 */
	public final void drawEffect(int visIndex) {
		if (RaceCanvas.laps > 3 || !active || slot < 0) {
			return;
		}
		// Same projection as draw, but lift is included in the height so the label rides above a
		// jumping kart.
		int curveA = RaceCanvas.visCurveA[visIndex] * offset / 1000;
		int curveB = RaceCanvas.visCurveB[visIndex] * offset / 1000;
		int curveC = RaceCanvas.visCurveC[visIndex] * offset / 1000;
		int x = curveA + position + RaceCanvas.visOffsetX[visIndex];
		int depth = curveB + RaceCanvas.visDistance[visIndex];
		int height = curveC + RaceCanvas.visOffsetZ[visIndex] + lift;
		if (depth == 0) {
			depth = 1;
		}
		int screenX = 48 + x * 80 / depth;
		int screenY = RaceCanvas.screenCenterY - height * 80 / depth;
		int scale = 327680 / depth;
		if (getHealth() > 0) {
			if (kind == 1 && trackGapTo(RaceCanvas.playerCar) >= -250) {
				if (kind == 1 && RaceCanvas.gameState == 16) {
					RaceCanvas.drawText(RaceCanvas.getText(226 + racerTable[slot][6]),
							screenX - 6, screenY + (-32 * scale >> 9), 0);
				}
			}
		}
	}

	/**
	 * Draws the kart body at screen x 48 with a frame chosen by action and lean, plus an effect
	 * sprite for pushes and bounces. useLayers is set for the duration and cleared on every path
	 * out.
	 */
	public final void drawCarBody(int visIndex) {
		RaceCanvas.useLayers = true;
		RaceCanvas.screenGraphics.setClip(0, 10, 96, 45);
		// The body animation variant is read from saveData at 4 + 8 * saveData[0].
		RaceCanvas.slotAnim[sprites[0]] = (byte) RaceCanvas.saveData[4
				+ RaceCanvas.saveData[0] * 8];
		int curveB = RaceCanvas.visCurveB[visIndex] * offset >> 10;
		int curveC = RaceCanvas.visCurveC[visIndex] * offset / 1000;
		int depth = curveB + RaceCanvas.visDistance[visIndex];
		int height = curveC + RaceCanvas.visOffsetZ[visIndex];
		// Drawing also resets powerIndex to 0 whenever steerOffset is not exactly ±stats[3], for
		// example on a frame with no steering key.
		if (Math.abs(steerOffset) != stats[3]) {
			powerIndex = 0;
		}
		int topHeight = height + lift;
		int screenY = RaceCanvas.screenCenterY - topHeight * 80 / depth;
		// leanFrame -1 gives frame 3 and leanFrame 1 gives frame 1.
		int frameIdx = 2 - leanFrame;
		if (action == 0 || brakeLock) {
			RaceCanvas.setAnimState(sprites[0], frameIdx);
			RaceCanvas.playAnim(sprites[0], 48, screenY - shake);
		} else if (action == 1) {
			RaceCanvas.setAnimState(sprites[0], frameIdx);
			RaceCanvas.playAnim(sprites[0], 48, screenY - shake);
		} else if (action == 3 || action == 4) {
			int frame;
			// For the first 200 ms of a push, action 3 shows frame 4 and action 4 shows frame 0.
			// After that the frame is headingBand * 5 + 3 or + 1, so headingBand 2 with action 3
			// shows frame 13.
			if (actionTimer >= 0 && actionTimer < 200) {
				frame = 0;
				if (action == 3) {
					frame = 4;
				}
			} else {
				frame = headingBand * 5 + 3;
				if (action == 4) {
					frame = headingBand * 5 + 1;
				}
			}
			RaceCanvas.setAnimState(sprites[0], frame);
			RaceCanvas.playAnim(sprites[0], 48, screenY - shake);
			int sideVal = 0;
			if (action == 4) {
				sideVal = 1;
			}
			if (actionTimer < 400) {
				stepAnimation(RaceCanvas.playerCar.sprites[1], sideVal, 48, screenY,
						actionTimer, 400);
			}
		} else if (action == 6 || action == 5) {
			int frame;
			// For the first 175 ms of an edge bounce the frame is fixed. After that, drawing
			// itself sets the shared leanFrame to -1 or 1.
			if (actionTimer < 175) {
				if (action == 5) {
					frame = 4;
				} else {
					frame = 0;
				}
			} else {
				if (action == 5) {
					leanFrame = -1;
				} else {
					leanFrame = 1;
				}
				frame = 2 - leanFrame;
			}
			RaceCanvas.setAnimState(sprites[0], frame);
			RaceCanvas.playAnim(sprites[0], 48, screenY);
			if (actionTimer < 175) {
				int sideVal;
				int dirVal;
				if (action == 5) {
					sideVal = 0;
					dirVal = -1;
				} else {
					sideVal = 1;
					dirVal = 1;
				}
				stepAnimation(RaceCanvas.playerCar.sprites[1], sideVal, 48 + stats[7]
						* dirVal, screenY + stats[8] * dirVal, actionTimer,
						175);
			}
		} else {
			// Only action 2 is drawn among the remaining actions; actions 7, 8 and 9 draw no body.
			if (action != 2) {
				RaceCanvas.useLayers = false;
				return;
			}
			RaceCanvas.setAnimState(sprites[0], 2 - leanFrame);
			RaceCanvas.playAnim(sprites[0], 48, screenY - shake);
			if (actionTimer < 560) {
				int dirVal;
				int sideVal;
				// facing 1 puts the effect to the left of centre and 2 puts it to the right,
				// offset by stats[7] and stats[8].
				if (facing == 1) {
					dirVal = -1;
					sideVal = 0;
				} else {
					dirVal = 1;
					sideVal = 1;
				}
				stepAnimation(RaceCanvas.playerCar.sprites[1], sideVal, 48 + stats[7]
						* dirVal, screenY + stats[8] * dirVal, actionTimer,
						560);
			}
		}
		RaceCanvas.useLayers = false;
	}

	/**
	 * Places the kart at (track, off) and then moves it dist units, forward or back, through
	 * advanceDistance, so a kind 0 kart also shifts the camera. drift becomes the raw offset
	 * change, which can jump by up to 1023 across a segment boundary.
	 */
	public final void setTrackPosition(int track, int off, int dist) {
		trackIndex = track;
		offset = off;
		advanceDistance(dist);
		drift = offset - prevOffset;
	}

	public final int trackGapTo(Kart other) {
		int gap;
		// Track distance is 1024 per segment index plus the offset difference. When the raw index
		// gap is more than half a lap it is taken the other way round. With 100 segments, this at
		// 98 and other at 2, -98304 becomes +4096. The result is negated: negative when other is
		// ahead, positive when it is behind.
		if (Math.abs(gap = (other.trackIndex - trackIndex) * 1024) > RaceCanvas.segmentCount
				* 1024 / 2) {
			if (gap > 0) {
				gap -= RaceCanvas.segmentCount * 1024;
			} else {
				gap += RaceCanvas.segmentCount * 1024;
			}
		}
		return -(gap + (other.offset - offset));
	}

	/**
	 * Same wrapped distance as trackGapTo, but measured to the player's position from the previous
	 * step. It is positive while this kart is ahead of that point.
	 */
	public final int gapToPlayer() {
		Kart player;
		int gap;
		if (Math.abs(gap = ((player = RaceCanvas.playerCar).prevTrackIndex - trackIndex) * 1024) > RaceCanvas.segmentCount
				* 1024 / 2) {
			if (gap > 0) {
				gap -= RaceCanvas.segmentCount * 1024;
			} else {
				gap += RaceCanvas.segmentCount * 1024;
			}
		}
		return -(gap + (player.prevOffset - offset));
	}

	/**
	 * Moves from toward to by (to - from) * rate * scale / 256000. It returns to itself when that
	 * step is zero or would overshoot. From 1000 toward 0 at rate 16 and scale 2048 the step is
	 * -128, giving 872.
	 */
	public static final int interpolate(int from, int to, int rate, int scale) {
		int step = (to - from) * rate * scale / 256000;
		if (Math.abs(to - from) >= Math.abs(step) && step != 0) {
			return from + step;
		}
		return to;
	}

	/**
	 * Health is a fixed 100 in this class.
	 */
	public final int getHealth() {
		return 100;
	}

	/**
	 * Copies column 5 of this kart's racerTable row into column 4.
	 */
	public final void recordSlot() {
		racerTable[slot][4] = racerTable[slot][5];
	}

	/**
	 * Cuts speed by percent, rounding toward zero: 100 stops the kart and 50 halves it.
	 */
	public final void applyDamage(int percent) {
		speed = speed * (100 - percent) / 100;
	}

	/**
	 * Returns the sideways rate needed to move toward target within one frame. The move is capped
	 * at rate * scale / 1000 and then divided back by scale / 1000. From 0 toward 30 with rate 100
	 * and a 50 ms frame, the cap is 5, giving 100; toward 3 it gives 60. It returns 0 for a zero
	 * frame or when already there.
	 */
	public final int computeSteer(int target, int rate, int scale) {
		if (scale == 0) {
			return 0;
		}
		int step = rate * scale / 1000;
		if (position == target) {
			return 0;
		}
		int delta;
		if (position < target) {
			if (target - position > step) {
				delta = step;
			} else {
				delta = target - position;
			}
		} else if (position - target > step) {
			delta = -step;
		} else {
			delta = -(position - target);
		}
		return delta * 1000 / scale;
	}

	/**
	 * Disables rival 1 and puts rival 0 in the last slot, at the lane centre four segments (4096)
	 * ahead of the player, stopped and in state 0.
	 */
	public static final void initRacers() {
		RaceCanvas.rivalCars[1].active = false;
		Kart firstRival;
		(firstRival = RaceCanvas.rivalCars[0]).slot = RaceCanvas.carCount - 1;
		racerTable[firstRival.slot][6] = firstRival.slot;
		firstRival.active = true;
		firstRival.setTrackPosition(RaceCanvas.playerCar.trackIndex,
				RaceCanvas.playerCar.offset,
				4096);
		firstRival.position = 0;
		firstRival.state = 0;
		firstRival.speed = 0;
		firstRival.recordSlot();
	}

	/**
	 * Recycles rivalCars[0], not this kart. From state 4 it takes slot playerPlace - 1 and
	 * respawns eight segments ahead of the player in state 0. From state 3 it takes slot
	 * playerPlace and respawns eight segments behind in state 4. It does nothing from other
	 * states, with no slot ahead, or when the player is last and the rival is in state 3.
	 */
	public final void moveToNextSlot() {
		if (RaceCanvas.playerPlace == RaceCanvas.carCount
				&& RaceCanvas.rivalCars[0].state == 3) {
			return;
		}
		int step = 8192;
		int slotNew;
		Kart rival;
		int stateNew;
		if ((rival = RaceCanvas.rivalCars[0]).state == 4) {
			if ((slotNew = RaceCanvas.playerPlace - 1) < 0) {
				return;
			}
			stateNew = 0;
		} else {
			if (rival.state != 3) {
				return;
			}
			slotNew = RaceCanvas.playerPlace;
			step = -8192;
			stateNew = 4;
		}
		// reset clears slot and state to -1 before they are assigned again below.
		rival.reset(0, 0);
		rival.slot = slotNew;
		racerTable[rival.slot][6] = rival.slot;
		rival.setTrackPosition(RaceCanvas.playerCar.trackIndex,
				RaceCanvas.playerCar.offset, step);
		rival.state = stateNew;
		// With checkPlayer false, no lane is blocked, so every lane counts as free.
		updateSlots(false);
		rival.position = nearestFreeSlot(0);
		rival.active = true;
		// Starting speed is the player's powerTable[3] scaled by racerTable[slot][0] / 256.
		rival.speed = RaceCanvas.playerCar.powerTable[3]
				* racerTable[rival.slot][0] >> 8;
		rival.recordSlot();
	}
	/**
	 * Lane centres from laneOffset in steps of laneWidth, rebuilt by updateSlots and shared by all
	 * karts.
	 */
	public static int[] slotPositions = new int[4];
	public static boolean[] slotBlocked = new boolean[4];
	public static boolean[] slotFree = new boolean[4];
	/**
	 * Equals RaceCanvas.laneCount after updateSlots, and at most 4 entries are used.
	 */
	public static int slotCount;
	/**
	 * Lane this kart was last found fully inside; findSlot keeps the old value while the kart
	 * straddles lanes.
	 */
	public static int primarySlot;
	/**
	 * Lane the player was last found fully inside.
	 */
	public static int secondarySlot;
	public static Kart[] racerPool = new Kart[16];

	/**
	 * Returns the first lane whose centre ± laneWidth / 2 contains the kart's whole width, or
	 * fallback. With laneWidth 200 and a lane at 100 (0..200), a kart at 90 with width 120
	 * (30..150) fits.
	 */
	public final int findSlot(int fallback) {
		int left = position - stats[5] / 2;
		int right = position + stats[5] / 2;
		for (int idx = 0; idx < slotCount; idx++) {
			int lo = slotPositions[idx] - RaceCanvas.laneWidth / 2;
			int hi = slotPositions[idx] + RaceCanvas.laneWidth / 2;
			if (left >= lo && right <= hi) {
				return idx;
			}
		}
		return fallback;
	}

	/**
	 * Rebuilds the lane list and both lane indices, then marks which lanes the AI may use. With
	 * checkPlayer set and this kart exactly level with the player's last position, lanes on the
	 * player's far side (other than the player's own) are blocked. When not level, only the
	 * player's lane is blocked.
	 */
	public final void updateSlots(boolean checkPlayer) {
		byte laneCount = RaceCanvas.laneCount;
		int laneWidth = RaceCanvas.laneWidth;
		int laneOffset = RaceCanvas.laneOffset;
		slotCount = laneCount;
		slotPositions[0] = laneOffset;
		for (int idx = 1; idx < slotCount; idx++) {
			slotPositions[idx] = slotPositions[idx - 1] + laneWidth;
		}
		primarySlot = findSlot(primarySlot);
		secondarySlot = RaceCanvas.playerCar.findSlot(secondarySlot);
		for (int idx = 0; idx < slotCount; idx++) {
			slotBlocked[idx] = false;
		}
		if (checkPlayer) {
			int myPos = position;
			int playerPos = RaceCanvas.playerCar.position;
			short playerWidth = RaceCanvas.playerCar.stats[5];
			int gap;
			if ((gap = gapToPlayer()) == 0) {
				if (myPos > playerPos) {
					for (int idx = 0; idx < slotCount; idx++) {
						if (slotPositions[idx] <= playerPos + playerWidth / 2
								&& idx != secondarySlot) {
							slotBlocked[idx] = true;
						}
					}
				} else {
					for (int idx = 0; idx < slotCount; idx++) {
						if (slotPositions[idx] >= playerPos + playerWidth / 2
								&& idx != secondarySlot) {
							slotBlocked[idx] = true;
						}
					}
				}

			} else {
				slotBlocked[secondarySlot] = true;
			}
		}
		for (int idx = 0; idx < slotCount; idx++) {
			slotFree[idx] = !slotBlocked[idx];
		}
	}

	/**
	 * Closest free lane to target. Ties go to the higher index because of <=: with target 1 and
	 * lanes 0 and 2 free, it picks 2. It returns -1 when no lane is free.
	 */
	public final int nearestFreeSlot(int target) {
		int best = -1;
		for (int idx = 0; idx < slotCount; idx++) {
			if (slotFree[idx]) {
				if (best == -1) {
					best = idx;
				} else if (Math.abs(target - idx) <= Math.abs(target - best)) {
					best = idx;
				}
			}
		}
		return best;
	}

	/**
	 * Eases the gap from toward to by (to - from) * rate / 125. While the karts overlap sideways,
	 * a nonzero result inside ±100 is pushed out to ±100. A gap of 300 over 50 ms becomes 180, and
	 * a gap of 110 becomes 66 and then 100.
	 */
	public final int clampSteer(int rate, int from, int to) {
		int playerPos = RaceCanvas.playerCar.position;
		short ownWidth = stats[5];
		short playerWidth = RaceCanvas.playerCar.stats[5];
		int clamped = interpolate(from, to, rate, 2048);
		if (rangesOverlap(position - ownWidth / 2, position + ownWidth / 2,
				playerPos - playerWidth / 2, playerPos + playerWidth / 2)) {
			if (clamped > 0 && clamped < 100) {
				clamped = 100;
			} else if (clamped < 0 && clamped > -100) {
				clamped = -100;
			}
		}
		return clamped;
	}

	/**
	 * Per-frame AI driven by state: it picks a lane target, a speed and state changes from the
	 * player's progress. Several states pin the kart to a gap from the player with
	 * setTrackPosition instead of letting move carry it.
	 */
	public final void updateAi(int dt) {
		if (!active) {
			return;
		} else if (getHealth() <= 0 && active) {
			setTrackPosition(RaceCanvas.playerCar.trackIndex,
					RaceCanvas.playerCar.offset, 0);
			return;
		} else if (RaceCanvas.laps > 3) {
			this.speed = targetSpeed = RaceCanvas.playerCar.speed;
			move(dt, 0, false);
			turnDirection = -1;
			return;
		}
		int playerPower = RaceCanvas.playerCar.powerTable[1];
		int playerPos = RaceCanvas.playerCar.position;
		// Random spread from RaceCanvas.randomRange(0, trackSettings[selectedCar][2], -1), less
		// trackSettings[3] * |segment curve| / 256.
		int baseLine = RaceCanvas.randomRange(0,
				trackSettings[RaceCanvas.selectedCar][2], -1)
				- trackSettings[RaceCanvas.selectedCar][3]
						* Math.abs(RaceCanvas.segmentCurve[trackIndex]) / 256;
		// The lane target runs from trackSettings[1] for slot 0 down toward trackSettings[0] by
		// slot. It adds a random spread less a curve penalty, then shifts by trackSettings[4] with
		// the player's place. It is scaled by 2560/36: a target of 10 gives
		// (25600 + 36) / 36 = 712.
		int aiSpeed = (((trackSettings[RaceCanvas.selectedCar]
						[1]
				- slot
						* (trackSettings[RaceCanvas.selectedCar][1] - trackSettings[RaceCanvas.selectedCar][0])
				/ RaceCanvas.carCount + baseLine)
				+ trackSettings[RaceCanvas.selectedCar]
						[4]
						* (RaceCanvas.carCount - 2 * RaceCanvas.playerPlace)
				/ RaceCanvas.carCount) * 2560 + 36) / 36;
		// Lanes are blocked relative to the player only in states 1 and 4.
		updateSlots(state == 1 || state == 4);
		int secondary = secondarySlot;
		byte curve = RaceCanvas.segmentCurve[trackIndex];
		// Player speed is averaged over a window that restarts once more than 3000 ms have
		// gathered; state 3 uses the average.
		if (RaceCanvas.speedSampleTime > 3000) {
			RaceCanvas.speedSampleTime = 0;
			RaceCanvas.speedSamples = 0;
			RaceCanvas.speedSampleSum = 0;
		}
		RaceCanvas.speedSampleTime += dt;
		RaceCanvas.speedSamples++;
		RaceCanvas.speedSampleSum += RaceCanvas.playerCar.speed;
		int avgSpeed = -1;
		if (RaceCanvas.speedSamples != 0) {
			avgSpeed = RaceCanvas.speedSampleSum / RaceCanvas.speedSamples;
		}
		switch (state) {
		case 0: {
			targetSpeed = aiSpeed;
			int chase;
			int target;
			// The kart moves into the player's lane only after resetTimer reaches
			// racerTable[slot][3], while it is ahead of the player, the player is on the ground,
			// and the kart has no action running.
			if ((chase = resetTimer >= racerTable[slot][3]
					&& gapToPlayer() > 0
					&& (RaceCanvas.playerCar.flags & 2) == 0
					&& action == 0 ? 1 : 0) != 0) {
				target = nearestFreeSlot(secondary);
			} else {
				target = nearestFreeSlot(primarySlot);
			}
			int slotPos = slotPositions[target];
			move(dt, computeSteer(slotPos, stats[2], dt), false);
			// Sitting exactly in the player's lane while chasing restarts the delay; any other
			// frame adds dt.
			if (!(position == slotPos && chase != 0)) {
				resetTimer += dt;
			} else {
				resetTimer = 0;
			}
			// When the player draws level or passes, the kart switches to running alongside (state
			// 1). stallTimer starts from 0 only on the first switch since reset.
			if (trackGapTo(RaceCanvas.playerCar) <= 0 && state != 1) {
				if (stallTimer == -1) {
					stallTimer = 0;
				}
				state = 1;
			}
			// Pulling 17 segments (17408) ahead parks the kart in state 3. moveToNextSlot then
			// turns state 3 into state 4 behind the player, unless the player is last.
			if (trackGapTo(RaceCanvas.playerCar) < 17408) {
				return;
			}
			RaceCanvas.speedSampleTime = 0;
			RaceCanvas.speedSamples = 0;
			RaceCanvas.speedSampleSum = 0;
			state = 3;
			moveToNextSlot();
			return;
		}
		case 1: {
			int gap = gapToPlayer();
			short ownWidth = stats[5];
			short playerWidth = RaceCanvas.playerCar.stats[5];
			// stallTimer runs ten times faster than dt. Once it reaches racerTable[slot][2], the
			// kart stops matching the player and drops back.
			stallTimer += dt * 10;
			// When the player crashes, the kart returns to lane cruising.
			if (RaceCanvas.playerCar.action == 9) {
				state = 0;
				int target;
				int slotPos2;
				if ((target = nearestFreeSlot(primarySlot)) >= 0) {
					slotPos2 = slotPositions[target];
				} else {
					slotPos2 = position;
				}
				move(dt, computeSteer(slotPos2, stats[2], dt), false);
				return;
			}
			// While the kart is no faster than its lane target speed, it holds its gap only when
			// alongside the player. Otherwise it drops to state 0 at the player's powerTable[1]
			// speed.
			if (speed <= aiSpeed) {
				if (rangesOverlap(position - ownWidth / 2, position + ownWidth / 2,
						playerPos - playerWidth / 2, playerPos + playerWidth / 2)) {
					// side by side with the player: keep the lane and hold the gap
					int target;
					int goal;
					if ((target = nearestFreeSlot(primarySlot)) >= 0) {
						goal = slotPositions[target];
					} else {
						goal = position;
					}
					int steer = computeSteer(goal, stats[2], dt);
					steered = true;
					move(dt, steer, false);
					// The kart is carried to the same gap from the player's current track point,
					// so the player can't pass it.
					setTrackPosition(RaceCanvas.playerCar.trackIndex,
							RaceCanvas.playerCar.offset, gap);
					return;
				}
				state = 0;
				this.speed = playerPower;
				targetSpeed = playerPower;
				move(dt, 0, false);
				return;
			}
			// While the kart is inside the road and the stall limit isn't reached, it closes the
			// gap to the player through clampSteer.
			if ((flags & 4) == 0 && stallTimer < racerTable[slot][2]) {
				int target;
				int goal;
				// A recent side push holds the current sideways position until cooldown runs out.
				if (cooldown > 0) {
					cooldown -= dt;
					if (cooldown < 0) {
						cooldown = 0;
					}
					goal = position;
				} else if (curve != 0) {
					// On a curve the kart heads for the free lane nearest the outer edge on its
					// side of the player: lane 0 when left of the player, the last lane otherwise.
					int edge;
					if (position < playerPos) {
						edge = 0;
					} else {
						edge = slotCount - 1;
					}
					if ((target = nearestFreeSlot(edge)) >= 0) {
						goal = slotPositions[target];
					} else {
						goal = playerPos;
					}
				} else {
					// On a straight the kart leaves its lane only when that lane is blocked and
					// isn't also the player's.
					if (!slotFree[primarySlot]
							&& secondary != primarySlot) {
						if ((target = nearestFreeSlot(primarySlot)) == -1) {
							goal = playerPos;
						} else {
							goal = slotPositions[target];
						}
					} else {
						// Otherwise it stays put, limited to ±(road half width - stats[5]); the
						// road half width is halved on segments with flag 0x10.
						goal = position;
						int limit = RaceCanvas.roadHalfWidth;
						if ((RaceCanvas.segmentFlag[trackIndex] & 0x10) != 0) {
							limit >>= 1;
						}
						int hiLimit;
						int loLimit = -(hiLimit = limit - stats[5]);
						if (goal < loLimit) {
							goal = loLimit;
						}
						if (goal > hiLimit) {
							goal = hiLimit;
						}
					}
				}
				move(dt, computeSteer(goal, stats[2], dt), false);
				// The gap eases toward 0 at a rate set by dt. While overlapping the player, it
				// keeps at least 100 of separation.
				int steerAdj = clampSteer(dt, gap, 0);
				setTrackPosition(RaceCanvas.playerCar.trackIndex,
						RaceCanvas.playerCar.offset,
						steerAdj);
				// turnDirection is set against the curve: -1 on curves with a positive value, 1 on
				// curves with a negative value, and left as it was on straights.
				if (curve > 0) {
					turnDirection = -1;
				}
				if (curve >= 0) {
					return;
				}
				turnDirection = 1;
				return;
			}
			// Once stalled or off the road, the kart falls back 200 per second: 10 per 50 ms
			// frame. At 250 behind it enters state 4 and moveToNextSlot sends rival 0 eight
			// segments ahead in state 0.
			move(dt, 0, false);
			int steerLeft = gap - 200 * dt / 1000;
			setTrackPosition(RaceCanvas.playerCar.trackIndex,
					RaceCanvas.playerCar.offset,
					steerLeft);
			if (steerLeft <= -250) {
				state = 4;
				moveToNextSlot();
				waitTimer = 0;
				return;
			}
			return;
		}
		case 3: {
			// Parked 17 segments ahead of the player at offset 0, re-placed every frame.
			trackIndex = (RaceCanvas.playerCar.trackIndex + 17) % RaceCanvas.segmentCount;
			offset = 0;
			int anyActive = 0;
			// Only rivals that are active and not in states 3 or 4 count, so a waiting kart
			// doesn't block itself.
			for (int idx = 0; idx < 2; idx++) {
				if (RaceCanvas.rivalCars[idx].active
						&& RaceCanvas.rivalCars[idx].state != 3
						&& RaceCanvas.rivalCars[idx].state != 4) {
					anyActive = 1;
				}
			}
			// Rejoins eight segments ahead once the player's average speed reaches the lane target
			// speed and no other rival is racing.
			if (avgSpeed >= aiSpeed && anyActive == 0) {
				trackIndex = (RaceCanvas.playerCar.trackIndex + 8) % RaceCanvas.segmentCount;
				offset = 0;
				state = 0;
				return;
			}
			return;
		}
		case 4: {
			// Waiting behind: stallTimer is cleared and the kart is held at a free lane's centre,
			// or at 0 when none is free.
			stallTimer = 0;
			int target;
			if ((target = nearestFreeSlot(primarySlot)) >= 0) {
				position = slotPositions[target];
			} else {
				position = 0;
			}
			// After 600 ms with the player above 10666 speed, 200 ms below that speed brings
			// waitTimer back to 0.
			if (RaceCanvas.playerCar.speed > 10666) {
				waitTimer += dt;
			} else {
				waitTimer -= dt * 3;
			}
			int anyActive = 0;
			for (int idx = 0; idx < 2; idx++) {
				if (RaceCanvas.rivalCars[idx].active
						&& RaceCanvas.rivalCars[idx].state != 3
						&& RaceCanvas.rivalCars[idx].state != 4) {
					anyActive = 1;
				}
			}
			// Rejoins in state 0 when waitTimer has run out, a lane is free and no other rival is
			// racing.
			if (anyActive == 0 && target >= 0 && waitTimer <= 0) {
				// A player slower than half of powerTable[1] first gets the kart placed 250 behind
				// it.
				if (RaceCanvas.playerCar.speed < RaceCanvas.playerCar.powerTable[1] >> 1) {
					setTrackPosition(RaceCanvas.playerCar.trackIndex,
							RaceCanvas.playerCar.offset,
							-250);
				}
				state = 0;
				return;
			}
			return;
		}
		default:
			return;
		}
	}

	/**
	 * Puts the kart at (track, off), centred and stopped, with every action and AI field cleared.
	 * A kind 0 kart also recentres the camera and steering. state and slot become -1, so updateAi
	 * does nothing until both are assigned again.
	 */
	public final void reset(int track, int off) {
		if (kind == 0) {
			RaceCanvas.camOffsetY = 0;
			RaceCanvas.camOffsetX = 0;
			RaceCanvas.steerAngle = 0;
		}
		position = 0;
		prevPosition = position;
		trackIndex = track;
		prevTrackIndex = trackIndex;
		offset = off;
		prevOffset = offset;
		traction = 0;
		lift = 0;
		airTime = 0;
		shake = 0;
		heading = 0;
		headingBand = 0;
		speed = 0;
		slip = 0;
		drift = 0;
		flags = 0;
		powerIndex = 0;
		// targetSpeed starts at powerTable[1], the step for powerIndex 0.
		targetSpeed = powerTable[powerIndex + 1];
		action = 0;
		actionTimer = 0;
		actionParam = 0;
		facing = 0;
		brakeLock = false;
		lateralSpeed = 0;
		stallTimer = -1;
		turnRate = 0;
		sideForce = 0;
		lastSideForce = 0;
		turnDirection = 0;
		state = -1;
		resetTimer = 0;
		cooldown = 0;
		slot = -1;
		waitTimer = 0;
	}

	/**
	 * Frees each held sprite slot by setting its state to -1, then drops the tables and stats. The
	 * kart must not be updated or drawn afterwards.
	 */
	public final void release() {
		speedTable = null;
		powerTable = null;
		if (sprites != null) {
			for (int i = 0; i < sprites.length; i++) {
				if (sprites[i] != -1) {
					RaceCanvas.slotState[sprites[i]] = -1;
					sprites[i] = -1;
				}
			}
			sprites = null;
		}
		stats = null;
		System.gc();
	}
	/**
	 * Shared result of the last isOutOfBounds call that found a kart out. It is left unchanged
	 * when a kart is inside.
	 */
	public static byte hitLevel;

	/**
	 * An airborne kart is never out. Otherwise the kart is out once its side passes the road edge.
	 * hitLevel is 2 in that case and 1 once its centre is past the edge by more than half its
	 * width. With roadHalfWidth 500 and width 100, position 470 gives 2 and 510 gives 1.
	 */
	public final boolean isOutOfBounds() {
		if ((flags & 1 << 1) != 0) {
			return false;
		}
		int limit = RaceCanvas.roadHalfWidth - (stats[5] >> 1);
		boolean out;
		if (out = (position > limit || position < -limit)) {
			hitLevel = 2;
			int margin = stats[5] >> 1;
			if (position > limit + margin || position < -limit - margin) {
				hitLevel = 1;
			}
		}
		return out;
	}

	/**
	 * Per-frame driving for the kart under key control. It reads the keys, moves the steering
	 * angle and camera, sets targetSpeed and calls move with road pull. It then eases camOffsetY
	 * after camOffsetX and derives leanFrame from the remaining lag.
	 */
	public final void update(int dt) {
		active = true;
		// After the race the kart coasts down by powerTable[1] * dt / 1500 per frame, so it stops
		// from powerTable[1] in 1.5 s.
		if (RaceCanvas.laps > 3) {
			if (speed > 0) {
				speed -= powerTable[1] * dt / 1500;
				slip = -(powerTable[1] * dt / 1500);
			}

			if (speed < 0) {
				speed = 0;
			}
			action = 0;
			actionTimer = 0;
			flags |= 1;
			move(dt, 0, false);
			return;
		} else if (RaceCanvas.pauseMode) {
			return;
		} else {
			// Steering is off while the kart is airborne.
			int steerable = 1;
			if ((flags & 1 << 1) != 0) {
				steerable = 0;
			}
			if (action == 9) {
				speed = 0;
				powerIndex = 0;
			}

			// Key input is read only in game state 16 and not during a crash.
			if (action != 9 && RaceCanvas.gameState == 16) {
				steerOffset = 0;
				int prevAngle = RaceCanvas.steerAngle;
				int track = trackIndex;
				RaceCanvas.headingStep = getHeadingStep();
				RaceCanvas.hardSteerLimit = getHardSteerLimit();
				// Keys 8 and 0x10 steer. steerAngle moves one per frame toward ±15, and
				// fullLockTicks counts frames held at the stop.
				if ((RaceCanvas.keysPrev & 8) != 0) {
					RaceCanvas.steerAngle--;
					if (RaceCanvas.steerAngle <= -15) {
						RaceCanvas.steerAngle = -15;
						RaceCanvas.fullLockTicks++;
					} else {
						RaceCanvas.fullLockTicks = 0;
					}
				} else if ((RaceCanvas.keysPrev & 0x10) != 0) {
					RaceCanvas.steerAngle++;
					if (RaceCanvas.steerAngle >= 15) {
						RaceCanvas.steerAngle = 15;
						RaceCanvas.fullLockTicks++;
					} else {
						RaceCanvas.fullLockTicks = 0;
					}
				}

				// Left steering swings the camera left by 12 plus headingStep, and by a further 6
				// beyond the hard steering limit. A camera right of 12 first loses 12 extra to
				// return faster. On curves with a positive value it adds curve / 3 scaled by
				// |steerAngle| / 15 plus a tenth: curve 30 at full lock adds 10 + 1 = 11.
				if (steerable != 0
						&& (RaceCanvas.keysPrev & 8) != 0) {
					if (Math.abs(RaceCanvas.steerAngle) > RaceCanvas.hardSteerLimit) {
						RaceCanvas.camOffsetX -= 6;
					}
					if (RaceCanvas.camOffsetX > 12) {
						RaceCanvas.camOffsetX -= 12;
					}

					if ((RaceCanvas.keysPrev & 8) != 0) {
						RaceCanvas.camOffsetX -= 12;
					}
					steerOffset = -stats[3];
					turnRate = stats[3];
					RaceCanvas.camOffsetX -= RaceCanvas.headingStep;
					if (RaceCanvas.segmentCurve[track] > 0) {
						int curvePush = RaceCanvas.segmentCurve[track] / 3;
						curvePush = curvePush * Math.abs(RaceCanvas.steerAngle) / 15
								+ curvePush / 10;
						RaceCanvas.camOffsetX -= curvePush;
					}
					if (RaceCanvas.camOffsetX < -384) {
						RaceCanvas.camOffsetX = -384;
					}
				} else if (steerable != 0
						&& (RaceCanvas.keysPrev & 0x10) != 0) {
					// Mirror of the left-key branch. On curves with a negative value, curvePush is
					// negative, so subtracting it moves the camera right.
					if (Math.abs(RaceCanvas.steerAngle) > RaceCanvas.hardSteerLimit) {
						RaceCanvas.camOffsetX += 6;
					}
					if (RaceCanvas.camOffsetX < -12) {
						RaceCanvas.camOffsetX += 12;
					}

					if ((RaceCanvas.keysPrev & 0x10) != 0) {
						RaceCanvas.camOffsetX += 12;
					}
					steerOffset = stats[3];
					turnRate = stats[3];
					RaceCanvas.camOffsetX += RaceCanvas.headingStep;
					if (RaceCanvas.segmentCurve[track] < 0) {
						int curvePush = RaceCanvas.segmentCurve[track] / 3;
						curvePush = curvePush * Math.abs(RaceCanvas.steerAngle) / 15
								+ curvePush / 10;
						RaceCanvas.camOffsetX -= curvePush;
					}
					if (RaceCanvas.camOffsetX > 384) {
						RaceCanvas.camOffsetX = 384;
					}
				}

				// Each third frame steerAngle creeps one step back toward 0. Beyond hardSteerLimit
				// the camera also swings 6 per frame, 12 on a curve.
				if (steerable != 0) {
					if (RaceCanvas.steerAngle < -RaceCanvas.hardSteerLimit) {
						RaceCanvas.camOffsetX -= 6;
						if (RaceCanvas.segmentCurve[trackIndex] != 0) {
							RaceCanvas.camOffsetX -= 6;
						}
						if (RaceCanvas.camOffsetX < -384) {
							RaceCanvas.camOffsetX = -384;
						}
						if (RaceCanvas.frameCounter % 3 == 0) {
							RaceCanvas.steerAngle++;
						}
					} else if (RaceCanvas.steerAngle > RaceCanvas.hardSteerLimit) {
						RaceCanvas.camOffsetX += 6;
						if (RaceCanvas.segmentCurve[trackIndex] != 0) {
							RaceCanvas.camOffsetX += 6;
						}
						if (RaceCanvas.camOffsetX > 384) {
							RaceCanvas.camOffsetX = 384;
						}
						if (RaceCanvas.frameCounter % 3 == 0) {
							RaceCanvas.steerAngle--;
						}
					} else if (RaceCanvas.steerAngle < 0) {
						if (RaceCanvas.frameCounter % 3 == 0) {
							RaceCanvas.steerAngle++;
						}
					} else if (RaceCanvas.steerAngle > 0) {
						if (RaceCanvas.frameCounter % 3 == 0) {
							RaceCanvas.steerAngle--;
						}
					}
				}
				// Coming back inside hardSteerLimit from outside starts a ±22 countdown in
				// steerRecovery. move then holds back speed and camera while it runs.
				if (Math.abs(RaceCanvas.steerAngle) <= RaceCanvas.hardSteerLimit
						&& Math.abs(prevAngle) > RaceCanvas.hardSteerLimit) {
					RaceCanvas.steerRecovery = prevAngle > 0 ? 22 : -22;
				}
				if ((flags & 1 << 1) != 0) {
					steerOffset = 0;
				}
				// Keys 4, 0x20 and 0x40 brake: bit 0 is set and powerIndex becomes -1. Releasing
				// them restores powerIndex 0 once.
				if (!((RaceCanvas.keysPrev & 4) != 0
						|| (RaceCanvas.keysPrev & 0x20) != 0
						|| (RaceCanvas.keysPrev & 0x40) != 0)) {
					if ((flags & 1 << 0) != 0) {
						flags &= ~(1 << 0);
						powerIndex = 0;
					}
				} else {
					targetSpeed = 0;
					powerIndex = -1;
					flags |= 1 << 0;
				}
			}

			// The 0 set while braking is replaced here by powerTable[0], because powerIndex -1
			// selects that entry.
			if (powerIndex + 1 < powerTable.length) {
				if (steerable == 0) {
					targetSpeed = speed;
				} else {
					targetSpeed = getPowerStep();
				}
				// Steering beyond hardSteerLimit costs a sixteenth of target speed, with a floor of
				// 3556.
				if (Math.abs(RaceCanvas.steerAngle) > RaceCanvas.hardSteerLimit) {
					targetSpeed = targetSpeed * 15 / 16;
					if (targetSpeed <= 3556) {
						targetSpeed = 3556;
					}
				}
			} else {
				targetSpeed = 0;
			}

			// Off the road and not braking, speed is capped at 8533 with the side past the edge,
			// or at 3556 with the centre past it as well.
			if ((flags & 1 << 2) != 0 && (flags & 1 << 0) == 0) {
				if (hitLevel == 2) {
					targetSpeed = 8533;
				} else {
					targetSpeed = 3556;
				}
			}
			move(dt, steerOffset, true);
			// The kart is kept within the road plus RaceCanvas.roadShoulderBase on either side.
			if (position >= RaceCanvas.roadHalfWidth + RaceCanvas.roadShoulderBase) {
				position = RaceCanvas.roadHalfWidth + RaceCanvas.roadShoulderBase;
			} else if (position <= -(RaceCanvas.roadHalfWidth
					+ RaceCanvas.roadShoulderBase)) {
				position = -(RaceCanvas.roadHalfWidth + RaceCanvas.roadShoulderBase);
			}
			int camTarget;
			int camDelta;
			// camOffsetY chases camOffsetX by a quarter of the gap. It is a fifth during the
			// steerRecovery countdown and a sixth while steering hard. The step is at least 1 and
			// never passes the target: gap 10 gives 2.
			if ((camDelta = (camTarget = RaceCanvas.camOffsetX) - RaceCanvas.camOffsetY) != 0) {
				int camStep;
				if (Math.abs(RaceCanvas.steerAngle) > RaceCanvas.hardSteerLimit) {
					camStep = camDelta / 6;
				} else if (RaceCanvas.steerRecovery != 0) {
					camStep = camDelta / 5;
				} else {
					camStep = camDelta / 4;
				}
				if (camStep == 0) {
					camStep = camDelta > 0 ? 1 : -1;
				}
				RaceCanvas.camOffsetY += camStep;

				// When laps has changed since lastLaps, the score for the lap just finished is
				// added, from the second lap on.
				if (RaceCanvas.laps != RaceCanvas.lastLaps) {
					if (RaceCanvas.laps > 1) {
						RaceCanvas.totalScore += RaceCanvas.roundScores[RaceCanvas.laps - 1];
					}
					RaceCanvas.lastLaps = RaceCanvas.laps;
				}

				if (camDelta > 0 && RaceCanvas.camOffsetY > camTarget) {
					RaceCanvas.camOffsetY = camTarget;
				} else if (camDelta < 0 && RaceCanvas.camOffsetY < camTarget) {
					RaceCanvas.camOffsetY = camTarget;
				}
			}
			RaceCanvas.camX = RaceCanvas.camOffsetY;
			// Lag of -20 or more gives leanFrame -1, -90 or more gives -2, and -1024 or more gives
			// -4, with the same limits on the positive side; -100 gives -2.
			int lean = RaceCanvas.camOffsetX - RaceCanvas.camOffsetY;
			leanFrame = 0;
			if (lean <= -1024) {
				leanFrame = -4;
				return;
			} else if (lean <= -1024) {
				leanFrame = -3;
				return;
			} else if (lean <= -90) {
				leanFrame = -2;
				return;
			} else if (lean <= -20) {
				leanFrame = -1;
				return;
			} else if (lean >= 1024) {
				leanFrame = 4;
				return;
			} else if (lean >= 1024) {
				leanFrame = 3;
				return;
			} else if (lean >= 90) {
				leanFrame = 2;
				return;
			} else if (lean >= 20) {
				leanFrame = 1;
				return;
			} else {
				return;
			}
		}
	}
	/**
	 * Shared steering offset set by update and read by move and drawCarBody.
	 */
	public static int steerOffset = 0;
	/**
	 * Running total of the sideways pushes applied by applyPush.
	 */
	public static int totalShift = 0;

	public final int getSpeedLimit() {
		return speedTable[1];
	}

	/**
	 * Grip is quartered while either steering key is held.
	 */
	public final int getGrip() {
		int grip = speedTable[0];
		if ((RaceCanvas.keysPrev & 8) != 0
				|| (RaceCanvas.keysPrev & 0x10) != 0) {
			grip >>= 2;
		}
		return grip;
	}

	/**
	 * Returns 0 when powerIndex + 1 runs past the end of powerTable.
	 */
	public final int getPowerStep() {
		int step;
		if (powerIndex + 1 < powerTable.length) {
			step = powerTable[powerIndex + 1];
		} else {
			step = 0;
		}
		return step;
	}

	public final int getHeadingStep() {
		return RaceCanvas.baseHeadingStep;
	}

	/**
	 * Steering drops hardSteerLimit to 1, so any steerAngle beyond ±1 counts as hard steering.
	 */
	public final int getHardSteerLimit() {
		int level = RaceCanvas.idleSteerLimit;
		if ((RaceCanvas.keysPrev & 8) != 0
				|| (RaceCanvas.keysPrev & 0x10) != 0) {
			level = 1;
		}
		return level;
	}

	/**
	 * Signed track distance from second to first: 1024 per segment plus the offset difference,
	 * taken the shorter way round the loop. With 100 segments, first at index 1, offset 0 and
	 * second at index 99, offset 512: -100352 becomes 2048, minus 512 gives 1536.
	 */
	public final int getDeltaX(Kart first, Kart second) {
		int gap;
		if (Math.abs(gap = (first.trackIndex - second.trackIndex) * 1024) > RaceCanvas.segmentCount
				* 1024 >> 1) {
			if (gap > 0) {
				gap -= RaceCanvas.segmentCount * 1024;
			} else {
				gap += RaceCanvas.segmentCount * 1024;
			}
		}
		return gap + (first.offset - second.offset);
	}

	/**
	 * Same as getDeltaX, measured between the two karts' positions from the previous step.
	 */
	public final int getDeltaY(Kart first, Kart second) {
		int gap;
		if (Math.abs(gap = (first.prevTrackIndex - second.prevTrackIndex) * 1024) > RaceCanvas.segmentCount
				* 1024 >> 1) {
			if (gap > 0) {
				gap -= RaceCanvas.segmentCount * 1024;
			} else {
				gap += RaceCanvas.segmentCount * 1024;
			}
		}
		return gap + (first.prevOffset - second.prevOffset);
	}

	/**
	 * Moves the kart dist units along the track and carries index changes across the loop end in
	 * both directions. A kind 0 kart also turns the camera by each segment's curve in proportion
	 * to the share of the segment it covers, and the camera is clamped to ±384.
	 */
	public final void advanceDistance(int dist) {
		if (kind == 0) {
			if (offset + dist < 1024) {
				RaceCanvas.camOffsetX += RaceCanvas.segmentCurve[trackIndex] * dist
						/ 1
						/ 1024;
				RaceCanvas.camOffsetY += RaceCanvas.segmentCurve[trackIndex] * dist
						/ 1
						/ 1024;
			} else {
				// From offset 900, a move of 300 covers 124 of the current segment. With curve 64
				// that is 64 * 124 / 1024 = 7, then 176 of the next segment with curve -32 gives
				// -5.
				int total = dist;
				int first = 1024 - offset;
				RaceCanvas.camOffsetX += RaceCanvas.segmentCurve[trackIndex] * first
						/ 1
						/ 1024;
				RaceCanvas.camOffsetY += RaceCanvas.segmentCurve[trackIndex] * first
						/ 1
						/ 1024;
				total -= first;
				int seg = trackIndex;
				while (total > 1024) {
					if (++seg == RaceCanvas.segmentCount) {
						seg = 0;
					}
					RaceCanvas.camOffsetX += RaceCanvas.segmentCurve[seg];
					RaceCanvas.camOffsetY += RaceCanvas.segmentCurve[seg];
					total -= 1024;
				}
				if (total > 0 && ++seg == RaceCanvas.segmentCount) {
					seg = 0;
				}
				{
					RaceCanvas.camOffsetX += RaceCanvas.segmentCurve[seg] * total
							/ 1
							/ 1024;
					RaceCanvas.camOffsetY += RaceCanvas.segmentCurve[seg] * total
							/ 1
							/ 1024;
				}
			}
			if (RaceCanvas.camOffsetX > 384) {
				RaceCanvas.camOffsetX = 384;
			} else if (RaceCanvas.camOffsetX < -384) {
				RaceCanvas.camOffsetX = -384;
			}
			if (RaceCanvas.camOffsetY > 384) {
				RaceCanvas.camOffsetY = 384;
			} else if (RaceCanvas.camOffsetY < -384) {
				RaceCanvas.camOffsetY = -384;
			}

		}
		offset += dist;
		while (offset >= 1024) {
			offset -= 1024;
			trackIndex++;
			if (trackIndex == RaceCanvas.segmentCount) {
				trackIndex = 0;
			}
		}
		while (offset < 0) {
			offset += 1024;
			if (--trackIndex < 0) {
				trackIndex = RaceCanvas.segmentCount - 1;
			}
		}
	}

	/**
	 * Ease-out curve sign * (F - (F - |x|)^2 / F) with F = 2^shift: 0 maps to 0, F to F, and F/2
	 * to 3F/4. With shift 10, 512 gives 768.
	 */
	public final int easeCurve(int x, int shift) {
		int sign = x > 0 ? 1 : -1;
		int abs = Math.abs(x);
		int full;
		int gap = (full = 1 << shift) - abs;
		return (full - (gap * gap >> shift)) * sign;
	}

	/**
	 * Curve sign * (2|x| - (|x| + x^2 / F) / 2) with F = 2^shift, which maps F to F. With shift
	 * 10, 512 gives 1024 - 384 = 640.
	 */
	public final int squareCurve(int x, int shift) {
		int sign = x > 0 ? 1 : -1;
		int abs;
		int sq = (abs = Math.abs(x)) * abs >> shift;
		return ((abs << 1) - (abs + sq >> 1)) * sign;
	}

	/**
	 * One physics step. It eases speed toward targetSpeed, builds sideways speed and force from
	 * steer, and moves the kart along the track: kind 0 along the camera angle, others straight
	 * ahead. It then updates the jump state in traction, impulse and flags bit 1. It must run once
	 * per frame after targetSpeed is set, because it saves the previous state first.
	 */
	public final void move(int dt, int steer, boolean applyRoad) {
		if (kind == 1 && !steered) {
			steer = 0;
		}
		steered = false;
		// Milliseconds become 1/1024 s units: a 50 ms frame gives 51.
		int dtScaled = dt * 1024 / 1000;
		// The previous position is saved first; collisions, obstacle sweeps, gapToPlayer and
		// getDeltaY all read it.
		prevPosition = position;
		prevOffset = offset;
		prevTrackIndex = trackIndex;
		// Speed easing is skipped only for kind 0 after the race, where update sets speed
		// directly.
		if (kind != 0 || RaceCanvas.laps <= 3) {
			int grip = getGrip();
			int limit = getSpeedLimit();
			if (RaceCanvas.steerRecovery != 0) {
				int recoveryScale;
				// During the steerRecovery countdown, speed change scales by
				// (11 - |steerRecovery|) / 22. That is zero for the first half, then rises: 5 gives
				// 6/22.
				if ((recoveryScale = 11 - Math.abs(RaceCanvas.steerRecovery)) < 0) {
					recoveryScale = 0;
				}
				limit = limit * recoveryScale / 22;
			}
			// When slowing, ratio is the share of speed to shed in 1/256 units, squared over 256
			// with a floor of 192. From 8000 toward 6000 the ratio is 64, squared 16, so the floor
			// gives grip * 192 / 256.
			if (targetSpeed == speed) {
				slip = 0;
			} else if (targetSpeed < speed) {
				int diff;
				if ((diff = speed - targetSpeed) < 0) {
					diff = 0;
				}
				if (speed == 0) {
					speed = 1;
				}
				int ratio;
				int ratioSq;
				if ((ratioSq = ((ratio = (diff << 8) / speed) * ratio >>> 8)) < 192) {
					ratioSq = 192;
				}
				int gripUse = grip;
				// A kind 0 kart off the road and not braking uses half its grip.
				if (kind == 0 && (flags & 1 << 0) == 0 && (flags & 1 << 2) != 0) {
					gripUse >>= 1;
				}
				slip = gripUse * ratioSq >> 8;
			} else if (targetSpeed > speed) {
				// When speeding up, ratio is the remaining gap as a share of targetSpeed, squared
				// with a floor of 40. From 5000 toward 10000 that is 128, squared 64, so slip is a
				// quarter of the limit.
				int diff;
				if ((diff = targetSpeed - speed) < 0) {
					diff = 0;
				}
				if (targetSpeed == 0) {
					targetSpeed = 1;
				}
				int ratio;
				int ratioSq;
				if ((ratioSq = ((ratio = (diff << 8) / targetSpeed) * ratio >>> 8)) < 40) {
					ratioSq = 40;
				}
				slip = limit * ratioSq >> 8;
			}
			// After scaling by the frame time, speed is clamped so it never steps past
			// targetSpeed, and never below 0.
			slip = slip * dtScaled >> 10;
			speed += slip;
			if (slip > 0 && speed > targetSpeed) {
				speed = targetSpeed;
			}
			if (slip < 0 && speed < targetSpeed) {
				speed = targetSpeed;
			}
			if (speed < 0) {
				speed = 0;
			}
			// Negated here and negated back at the end of move, so a reversed kart travels
			// backwards while the stored speed stays positive.
			if (reversed) {
				speed *= -1;
			}
		}
		// stats[0] and stats[1] are the milliseconds to go from 0 to full lateral speed 32768 and
		// back. stats[0] 500 over a 50 ms frame gives a step of 3276.
		int accelStep = 32768 * dt / stats[0];
		int steerStep = 32768 * dt / stats[1];
		boolean isSlide = (action == 3 || action == 4 || action == 5 || action == 6);
		boolean isSpin = (action == 7 || action == 8);
		// Airborne or spinning karts get no steering, and their sideways motion is cleared.
		if ((flags & 1 << 1) == 0 && !isSpin) {
			if (kind == 0) {
				if (steer > 0) {
					lateralSpeed += accelStep;
					if (lateralSpeed > 32768) {
						lateralSpeed = 32768;
					}
				} else if (steer < 0) {
					lateralSpeed -= accelStep;
					if (lateralSpeed < -32768) {
						lateralSpeed = -32768;
					}
				} else {
					int decay = steerStep * (lateralSpeed > 0 ? -1 : 1);
					if (Math.abs(lateralSpeed) < Math.abs(decay)) {
						lateralSpeed = 0;
					} else {
						lateralSpeed += decay;
					}
				}
				// turnDirection is judged on the force before the frame-time scaling: ±2 beyond
				// stats[2], ±1 beyond stats[2] / 8.
				sideForce = squareCurve(lateralSpeed,
						15) * turnRate >> 15;
				if (RaceCanvas.laps <= 3) {
					if (sideForce > stats[2]) {
						turnDirection = 2;
					} else if (sideForce < -stats[2]) {
						turnDirection = -2;
					} else if (sideForce > stats[2] / 8) {
						turnDirection = 1;
					} else if (sideForce < -(stats[2] / 8)) {
						turnDirection = -1;
					} else {
						turnDirection = 0;
					}
				}
				sideForce = sideForce * dt / 1000;
				// During a push or bounce, force in the opposite direction is dropped: actions 3
				// and 5 drop negative force, 4 and 6 drop positive force.
				if (isSlide) {
					if (sideForce < 0 && (action == 3 || action == 5)) {
						sideForce = 0;
					} else if (sideForce > 0
							&& (action == 4 || action == 6)) {
						sideForce = 0;
					}
				}
				lastSideForce = sideForce;
				// Road pull is added after lastSideForce is saved, so collideWith sees only
				// steering force.
				if (applyRoad && !isSlide) {
					int roadPull = 2200
							* ((speed << 10) / 17777) >> 10;
					roadPull *= easeCurve(
							(RaceCanvas.segmentCurve[trackIndex] << 10) / 56,
							10);
					RaceCanvas.roadPullStep = dt * (roadPull >> 10) / 1000;
					sideForce += RaceCanvas.roadPullStep;
				}
			} else {
				// For other kinds, steer sets turnRate directly. A reversal clears lateral speed
				// before it builds the other way, and any nonzero steer yields a force of at least
				// ±1.
				if (steer == 0 || isSpin || isSlide) {
					turnDirection = 0;
					sideForce = 0;
					lateralSpeed = 0;
					lastSideForce = sideForce;
				} else {
					if ((steer > 0 && lateralSpeed < 0) || (steer < 0 && lateralSpeed > 0)) {
						lateralSpeed = 0;
					}

					if (steer > 0) {
						lateralSpeed += accelStep;
						if (lateralSpeed > 32768) {
							lateralSpeed = 32768;
						}
					} else if (steer < 0) {
						lateralSpeed -= accelStep;
						if (lateralSpeed < -32768) {
							lateralSpeed = -32768;
						}
					} else {
						lateralSpeed = 0;
					}

					int eased = easeCurve(lateralSpeed, 15);
					turnRate = Math.abs(steer);
					sideForce = eased * turnRate >> 15;
					sideForce = sideForce * dt / 1000;
					if (sideForce == 0 && steer > 0) {
						sideForce = 1;
					}
					if (sideForce == 0 && steer < 0) {
						sideForce = -1;
					}
					if (sideForce > 0) {
						turnDirection = 1;
					} else {
						turnDirection = -1;
					}
					lastSideForce = sideForce;
				}
			}

		} else {
			turnDirection = 0;
			sideForce = 0;
			lateralSpeed = 0;
		}
		shake = 0;
		// The player is kept within the road plus the shoulder before the pull is applied.
		if (this == RaceCanvas.playerCar) {
			if (position >= RaceCanvas.roadHalfWidth + RaceCanvas.roadShoulderBase) {
				position = RaceCanvas.roadHalfWidth + RaceCanvas.roadShoulderBase;
			} else if (position <= (RaceCanvas.roadHalfWidth + RaceCanvas.roadShoulderBase)
					* -1) {
				position = (RaceCanvas.roadHalfWidth + RaceCanvas.roadShoulderBase)
						* -1;
			}
		}
		// Curve pull grows with speed and ease-curved segment curve. Speed 17777 gives 2200, curve
		// 28 eases to 768, 2200 * 768 >> 10 = 1650, so a 50 ms frame shifts 82.
		if (applyRoad) {
			int roadPull = 2200
					* ((speed << 10) / 17777) >> 10;
			roadPull *= easeCurve(
					(RaceCanvas.segmentCurve[trackIndex] << 10) / 56,
					10);
			int roadShift = dt * (roadPull >> 10) / 1000;

			position += roadShift;
		}

		// Other kinds move sideways by sideForce * dt / 256, and half that while traction is
		// nonzero.
		if (kind != 0) {
			if (traction == 0) {
				position += sideForce * dt >> 8;
			} else {
				position += (sideForce >> 1) * dt >> 8;
			}
		}
		int camTarget = RaceCanvas.camOffsetX;
		byte startSlope;
		if (kind == 0) {
			// Kind 0 travels along the camera angle. That angle is a third of camOffsetX while
			// steering hard, or faded by (33 - |steerRecovery|) / 33 during the countdown, which
			// also ticks here.
			if (Math.abs(RaceCanvas.steerAngle) > RaceCanvas.hardSteerLimit) {
				camTarget = RaceCanvas.camOffsetX / 3;
			} else if (RaceCanvas.steerRecovery != 0) {
				camTarget = RaceCanvas.camOffsetX
						* (33 - Math.abs(RaceCanvas.steerRecovery)) / 33;
				if (RaceCanvas.steerRecovery > 0) {
					RaceCanvas.steerRecovery--;
				} else if (RaceCanvas.steerRecovery < 0) {
					RaceCanvas.steerRecovery++;
				}
			}

			// Speed 10240 over 50 ms gives drift 200.
			drift = speed * dt / 2560;
			if (RaceCanvas.fullLockTicks > 24) {
				RaceCanvas.fullLockTicks = 24;
			}
			// The 2048-entry sine table is indexed modulo 2048, and negative angles are wrapped by
			// adding 2048 first; its values are in units of 1/32768.
			int sinStep = RaceCanvas.sinTable[(camTarget < 0 ? camTarget
					+ 2048 : camTarget)
					& 0x7ff] * drift >> 15;
			position += sinStep;
			startSlope = RaceCanvas.segmentHeight[trackIndex];
			// 512 steps ahead in the sine table gives the cosine
			advanceDistance(RaceCanvas.sinTable[512
					+ (camTarget < 0 ? camTarget + 2048 : camTarget)
					& 0x7ff] * drift >> 15);
			this.heading = RaceCanvas.segmentHeight[trackIndex];
		} else {
			drift = speed * dt / 2560;
			startSlope = RaceCanvas.segmentHeight[trackIndex];
			advanceDistance(drift);
			heading = RaceCanvas.segmentHeight[trackIndex];
		}
		// Height gain from the slope times drift, plus the airTime term.
		int advance = RaceCanvas.fixedMul(
				RaceCanvas.sinFixed(heading * RaceCanvas.tauFixed
						/ 11520),
				drift) / 10 + (airTime * dtScaled >> 10);
		traction += advance;
		// airTime falls each frame by 840 on positive headings or 1600 otherwise, less half of
		// airDrag. speedInKmh picks 36 or 22 as its factor.
		int airDrag = RaceCanvas.playerCar.speed * (RaceCanvas.speedInKmh ? 36 : 22) * 2 / 2560;
		if (heading > 0) {
			airTime -= (840 - airDrag / 2) * dtScaled >> 10;
		} else {
			airTime -= (1600 - airDrag / 2) * dtScaled >> 10;
		}
		// Road height at this offset, from the slope sine in 1/1024 units.
		int offsetStep = RaceCanvas.fixedMul(
				RaceCanvas.sinFixed(heading * RaceCanvas.tauFixed
						/ 720),
				1 << 10) * offset / (1 << 10);
		if ((flags & 1 << 1) == 0) {
			int stepDiff = heading - startSlope;
			if (dt == 0) {
				dt = 1;
			}
			// Impulse is the start slope's sine times drift, per millisecond of the frame; the
			// zero-frame guard above protects this division.
			impulse = (RaceCanvas.sinTable[(startSlope < 0
					? startSlope + 2048
					: startSlope)
					& 0x7ff] * drift >> 15) / dt;

			// the slope drops away under the kart: take off
			if (stepDiff <= -16) {
				// Take-off: the kart keeps its slope-driven height, scales its impulse by 128,
				// records peak and take-off values, and moves the horizon to 130.
				offsetStep = RaceCanvas.fixedMul(
						RaceCanvas.sinFixed(heading
								* RaceCanvas.tauFixed / 11520),
						drift) / 10;
				traction += offsetStep;
				airTime = 0;
				flags |= 1 << 1;
				hitTime = System.currentTimeMillis();
				RaceCanvas.horizonOffset = 130;
				impulse *= 256;
				impulse >>= 1;
				maxImpulse = impulse;
				peakTraction = traction;
				RaceCanvas.fadeTimer = 1000;
				bounceCount = 0;
			} else {
				// On the ground, height follows the road and heading becomes segmentHeight * 16.
				traction = offsetStep;
				heading = RaceCanvas.segmentHeight[trackIndex] * 16;
				airTime = 0;
				flags &= ~(1 << 1);
			}
		} else {
			if (bounceCount < 1) {
				RaceCanvas.rewardTimer += drift;
			}
			// Airborne height changes by impulse per frame less a quarter of the slope drag.
			// Impulse then falls 1200 * dt per bounce level while rising and 300 * dt while
			// falling.
			int stepGain = (impulse >> 8) * dt
					- (RaceCanvas.sinTable[(heading < 0 ? heading
							+ 2048 : heading)
							& 0x7ff]
							* drift >> 15 >> 2)
					>> 8;
			traction += stepGain;
			roll += dt;
			if (traction > peakTraction) {
				peakTraction = traction;
			}
			if (stepGain > 0) {
				impulse -= dt * 1200 * (bounceCount + 1);
			} else {
				impulse -= dt * 300 * (bounceCount + 1);
			}
			// Landing resets height and heading to the road and moves the horizon to 150.
			if (traction <= 0) {
				traction = offsetStep;
				heading = RaceCanvas.segmentHeight[trackIndex] * 16;
				airTime = 0;
				flags &= ~(1 << 1);
				RaceCanvas.horizonOffset = 150;
				if (bounceCount == 0) {
					int damp;
					// Speed is cut 20 percent on the first landing if the kart was airborne for at
					// least 384 ms (384 * 1000 >> 8 = 1500), and not at all otherwise.
					if ((damp = ((roll * 1000 >> 8) / 1500) * 20) > 20) {
						damp = 20;
					}
					speed = speed * (100 - damp) / 100;
				}
				// A spinning kart that lands hard bounces back with a quarter of its impact.
				// Otherwise the first landing starts one bounce at maxImpulse >> 2, and the second
				// ends the jump.
				if (action > 6 && speed > 0 && impulse < -307200) {
					impulse = -impulse / 4;
					traction = 1;
					bounceCount = 0;
				} else if (bounceCount < 1) {
					bounceCount++;
					impulse = maxImpulse >> (bounceCount << 1);
					traction = 1;
				} else {
					impulse = 0;
					traction = 0;
					bounceCount = 0;
				}
				roll = 0;
			} else if (traction <= offsetStep) {
				traction = offsetStep;
			}
		}
		lift = traction - offsetStep;
		// The horizon tracks half the lift only after 1000 ms airborne.
		if ((flags & 1 << 1) != 0) {
			if (System.currentTimeMillis() - hitTime > 1000L) {
				RaceCanvas.horizonOffset = 150 + lift / 2;
			}
		}
		this.headingBand = (byte) (heading / 320);
		if (headingBand < 0) {
			headingBand = 0;
		} else if (headingBand > 0) {
			headingBand = 2;
		} else {
			headingBand = 1;
		}
		if (reversed) {
			speed *= -1;
		}
	}

	/**
	 * Pushes the kart by amount * squareCurve(1024 - 1024 * num / denom) * scale / 1000 / 1024,
	 * which fades as num approaches denom. Amount 333 over 50 ms gives 16 at num 0 and 10 at
	 * halfway. An immediate push moves along the track, clamped to ±1024; otherwise it moves
	 * sideways and is added to totalShift.
	 */
	public final void applyPush(boolean immediate, int num, int denom, int amount,
			int scale) {
		int push = amount
				* squareCurve(1024 - ((num << 10) / denom), 10)
				* scale / 1000 >> 10;
		if (immediate) {
			if (push > 1024) {
				push = 1024;
			}
			if (push < -1024) {
				push = -1024;
			}
			advanceDistance(push);
		} else {
			position += push;
			totalShift += push;
		}
	}

	/**
	 * Advances the current action by dt, ends it once its time runs out, and then updates the
	 * out-of-bounds flag. On the frame an action ends, the player's speed level, from 1 to 3, goes
	 * to speedFactor, which the block below takes from posZ and adds to pickupPoints.
	 */
	public final void tickState(int dt) {
		if (RaceCanvas.laps > 3) {
			return;
		} else {
			int level = 0;
			RaceCanvas.speedFactor = 0;
			if (this == RaceCanvas.playerCar) {
				int topPower = RaceCanvas.playerCar.powerTable[1];
				// Level 1 is below half of powerTable[1], level 2 below 80 percent, and level 3
				// above that.
				if (speed < topPower >> 1) {
					level = 1;
				} else if (speed < topPower * 80 / 100) {
					level = 2;
				} else {
					level = 3;
				}
			}
			if (action != 0) {
				if (action == 1) {
					if (actionTimer > 560) {
						action = 0;
						RaceCanvas.speedFactor = level;
					} else {
						// A bump pushes the kart forward along the track with actionParam over 560
						// ms; a reversed kart drops out after 35 ms.
						applyPush(true, actionTimer, 560, actionParam, dt);

						if (reversed && actionTimer >= 35) {
							active = false;
						}
						actionTimer += dt;
					}
				} else if (action == 2) {
					if (actionTimer > 560) {
						action = 0;
						RaceCanvas.speedFactor = level;
					} else {
						actionTimer += dt;
					}
				} else if (action == 7 || action == 8) {
					if (actionTimer > 400) {
						action = 0;
						if (kind == 1) {
							active = false;
							moveToNextSlot();
						}
						RaceCanvas.speedFactor = level;
					} else if (actionTimer < 0) {
						actionTimer = 0;
						if (this == RaceCanvas.playerCar) {
							RaceCanvas.pickupCount++;
						}
					} else {
						if (action == 8) {
							applyPush(false, actionTimer, 400, actionParam, dt);
							// Spin-offs drift sideways by actionParam and also carry the player's
							// current sideForce.
							position += RaceCanvas.playerCar.sideForce;
						} else {
							applyPush(false, actionTimer, 400, -actionParam, dt);
							position += RaceCanvas.playerCar.sideForce;
						}
						actionTimer += dt;
					}
				} else if (action == 4 || action == 3) {
					if (actionTimer > 400) {
						// The pushed kart, but not the pusher, gets 200 ms of cooldown before
						// state 1 steers again.
						if (!brakeLock) {
							cooldown = 200;
						}
						brakeLock = false;
						action = 0;
						RaceCanvas.speedFactor = level;
					} else if (actionTimer == -1) {
						actionTimer = 0;
					} else {
						if (action == 4) {
							applyPush(false, actionTimer, 400, -actionParam,
									dt);
						} else {
							applyPush(false, actionTimer, 400, actionParam, dt);
						}
						actionTimer += dt;
					}
				} else if (action == 6 || action == 5) {
					if (actionTimer > 350) {
						action = 0;
						RaceCanvas.speedFactor = level;
					} else if (actionTimer == -1) {
						actionTimer = 0;
					} else {
						if (action == 6) {
							applyPush(false, actionTimer, 350, -actionParam,
									dt);
						} else {
							applyPush(false, actionTimer, 350, actionParam, dt);
						}
						actionTimer += dt;
					}
				} else if (action == 9) {
					// A crash drags the kart back 3000 along the track over 1600 ms and then
					// resets it in place. It gives a doubled speedFactor and refills posZ to width
					// if it was empty.
					if (actionTimer > 1600) {
						reset(trackIndex, offset);
						RaceCanvas.speedFactor = level << 1;
						if (RaceCanvas.posZ <= 0) {
							RaceCanvas.posZ = RaceCanvas.playerCar.width;
						}
					} else {
						if (actionTimer == -1
								&& this == RaceCanvas.playerCar) {
							RaceCanvas.pickupCount++;
						}
						applyPush(true, actionTimer, 1600, -3000, dt);
						actionTimer += dt;
					}
				}
				if (this == RaceCanvas.playerCar) {
					int half = width >> 1;
					RaceCanvas.posZ -= RaceCanvas.speedFactor;
					RaceCanvas.pickupPoints += RaceCanvas.speedFactor;
					if (RaceCanvas.posZ < 0) {
						RaceCanvas.posZ = 0;
					}
					// Below half of width, posZ regains 1 every 10 state ticks.
					if (RaceCanvas.posZ < half && RaceCanvas.stateTicks % 10 == 0) {
						RaceCanvas.posZ++;
					}
				}
			}
			// While out of bounds, the player adds frameDelta to pickupBonus and bit 2 is set;
			// coming back in clears it.
			if (isOutOfBounds()) {
				if (this == RaceCanvas.playerCar) {
					RaceCanvas.pickupBonus += RaceCanvas.frameDelta;
				}
				flags |= 1 << 2;
			} else {
				flags &= ~(1 << 2);
				return;
			}
		}
	}
}
