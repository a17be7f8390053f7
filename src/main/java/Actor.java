/*
 * Models every placed object as one Actor whose behaviour is picked by its kind byte. setState
 * stores a new state and runs that kind's set-up handler, and tick runs that kind's per-frame
 * update. Positions are fixed point with 8 fraction bits, and motion is Verlet-style: the gap
 * between pos and last is the velocity. setPendingMove queues a step and gravity, and findNearest
 * applies it, clamps it and pushes out of overlaps through overlapsBox and moveStep. Actors find
 * each other by scanning the shared list in GameEngine.mapScreen and set each other off with
 * setState(2). Helper actors such as strings, anchors, edges, booms and flames join the same list
 * and are tied in through target.
 */
import javax.microedition.lcdui.Graphics;

public class Actor {
	/**
	 * Chooses the handler in setState, tick and draw. The constructor only looks up a sprite for
	 * kinds 0 to 50, so the helper kinds 98 and 99 have no sprite.
	 */
	public byte kind;
	/**
	 * Many handlers use 0 for placement set-up and 2 for the triggered state. Callers usually test
	 * state != 2 before calling setState(2), so a trigger fires once.
	 */
	public byte state;
	/**
	 * Direction as updateBall and castBeam read it: 0 is +x, 1 is +y, 2 is -x and 3 is -y. A
	 * rolling ball at -1 has stopped.
	 */
	public int facing;
	/**
	 * Bit set read across the class. Bit 8 hides an actor from findNearest, canPassSide and the
	 * walking and beam scans. Bit 0x200 lets booms, flames, bursts, magnifiers and beams set it
	 * off. Bit 0x400 is counted and powered by countNearby. Bit 0x800 is carried by conveyors and
	 * presses switches. Bit 0x10 is set after an explosion or a pop. Bit 0x40 on a kind-1 owner
	 * disables its kind-99 children.
	 */
	public int flags;
	
	/**
	 * Null for kinds outside 0 to 50, for empty frame-table entries and after setFrame(-1).
	 * Handlers that call stepFrame or setSlots expect it to be set.
	 */
	public Sprite anim;
	public int frame;
	public byte active;
	/**
	 * Frame or variant chosen at placement. State-0 handlers restore it, and setBallState also
	 * picks the ball's bounce from it.
	 */
	public int savedFrame;
	
	/**
	 * Neighbours in the map's actor list; unlink joins them around this actor.
	 */
	public Actor prev=null, next=null;
	/**
	 * Role depends on kind, for example a tether end, a rope anchor, a spawned flame or wick, or
	 * the laser emitter whose beam a mirror passes on.
	 */
	public Actor target=null;
	/**
	 * Only kind 1 fills these, with the two kind-99 edge actors that layoutChildren places.
	 */
	public Actor leftChild=null, rightChild=null;
	
	/**
	 * Fixed point: 256 is one pixel, and >> 8 gives whole pixels.
	 */
	public int posX, posY;
	/**
	 * Only dirs[0] is read: the direction castBeam follows. A mirror gets -1 when the incoming
	 * beam is not reflected.
	 */
	public byte[] dirs;
	public int homeX, homeY;
	public Actor homeTarget=null;
	/**
	 * Beam rectangle in pixels, written by castBeam and zeroed by drawBar after each draw.
	 */
	public int barWidth;
	public int barHeight;
	/**
	 * Position one step earlier, so pos - last is the velocity that setPendingMove carries
	 * forward.
	 */
	public int lastX, lastY;
	/**
	 * Half extents in fixed point. setFrame sets them to tile size << 7: a 16 px wide tile gives
	 * 2048, which is 8 px.
	 */
	public int radiusX, radiusY;
	/**
	 * Extra step queued by setPendingMove and added by findNearest before the clamp.
	 */
	public int pendingX, pendingY;
	/**
	 * One-shot impulse that setPendingMove folds into pending and then clears. A ball in state 2
	 * uses velX as its per-tick rolling step instead.
	 */
	public int velX, velY;
	/**
	 * Scale that moveStep applies to the velocity along a contact normal: 256 cancels it, and
	 * higher values make the actor bounce back.
	 */
	private int speed=256;
	private long dx, dy; // overlap depths left by the last overlapsBox test
	/**
	 * Anchor-to-actor distance recorded by spawnLink; updateBucket lets the actor move freely
	 * inside it.
	 */
	public long ropeLength;
	/**
	 * On a laser emitter, the beam thickness in pixels, cycled 1 to 5 by updateLaser.
	 */
	public int barThickness;
	
	/**
	 * Joins the neighbours around this actor, so both prev and next must be non-null. This actor's
	 * own links are left as they were.
	 */
	public void unlink() {
		this.prev.next = this.next;
		this.next.prev = this.prev;
	}

	
	public Actor(int kind) {
		this.kind = (byte)kind;
		
		frame = 0;
		
		// Kinds outside the table range, such as 98 and 99, keep anim null and get their radius
		// set by hand.
		if(kind < 0 || kind >= 51)
			return;
		if(ImageFrame.frameTable[kind] == null)
			anim = null;
		else
			anim = ImageFrame.frameTable[kind].createSprite();
	}
	
	/**
	 * The handler reads the new state, so it is stored first. Some handlers call setState again,
	 * such as the outlet jumping from 1 to 2 and the box being set every tick.
	 */
	public void setState(byte newState) {
		state = newState;
		switch(kind) {
		case 0: activate(); break;
		case 1: createChildren(); break;
		case 3:
		case 4:
		case 6: setUpWall(); break;
		case 5: setUpPipe(); break;
		case 7: setBallState(); break;
		case 8: setBalloonState(); break;
		case 9: enterIdle(); break;
		case 10: setHedgeTrimmersState(); break;
		case 11: setBasketState(); break;
		case 12: setBucketState(); break;
		case 13: setAntigravityState(); break;
		case 14: setBlimpState(); break;
		case 15: setBoxState(); break;
		case 16: pushBack(); break;
		case 17: pushThrough(); break;
		case 18: lift(); break;
		case 19: activateFlag(); break;
		case 20: setFanState(); break;
		case 21: setOutletState(); break;
		case 22: setSolarPanelState(); break;
		case 23: setSwitchState(); break;
		case 24: startWait(); break;
		case 25:
		case 26:
		case 27: setLaserState(); break;
		case 28: setMirrorState(); break;
		case 29: setLaserOutletState(); break;
		case 30: setBoomState(); break;
		case 31: setBurstState(); break;
		case 32: setCandleState(); break;
		case 33: setDynamiteState(); break;
		case 34: setExplosivesState(); break;
		case 35: setFlameState(); break;
		case 36: setFlashlightState(); break;
		case 37: setFlintState(); break;
		case 38: setHotAirBalloonState(); break;
		case 39: setMagnifierState(); break;
		case 40: setMissileState(); break;
		case 41: setNitroState(); break;
		case 42: setRemoteState(); break;
		case 43: setWickState(); break;
		case 44: setConveyorState(); break;
		case 45: startSpin(); break;
		case 46: prepare(); break;
		case 47: setHidden(); break;
		case 48: setMouseState(); break;
		case 49: lockAndWait(); break;
		case 50: markIgnored(); break;
		case 98: setStringState(); break;
		case 99: idleLurk(); break;
		default: break;
		}
	}
	
	/**
	 * Per-frame update. Kinds with an empty handler here act only through setState or through
	 * other actors.
	 */
	public void tick() {
		switch(kind) {
		case 0: stepAnim(); break;
		case 1: idleStep(); break;
		case 3:
		case 4:
		case 6: idleWait(); break;
		case 5: idleHold(); break;
		case 7: updateBall(); break;
		case 8: updateBalloon(); break;
		case 9: idlePause(); break;
		case 10: idleRest(); break;
		case 11: updateBasket(); break;
		case 12: updateBucket(); break;
		case 13: updateAntigravity(); break;
		case 14: updateBlimp(); break;
		case 15: updateBox(); break;
		case 16: pushOthers(); break;
		case 17: waitForAnim(); break;
		case 18: finishAnim(); break;
		case 19: idleSleep(); break;
		case 20: updateFan(); break;
		case 21: updateOutlet(); break;
		case 22: updateSolarPanel(); break;
		case 23: updateSwitch(); break;
		case 24: idleGlow(); break;
		case 25:
		case 26:
		case 27: updateLaser(); break;
		case 28: idleWatch(); break;
		case 29: updateLaserOutlet(); break;
		case 30: updateBoom(); break;
		case 31: updateBurst(); break;
		case 32: updateCandle(); break;
		case 33: updateDynamite(); break;
		case 34: updateExplosives(); break;
		case 35: updateFlame(); break;
		case 36: updateFlashlight(); break;
		case 37: updateFlint(); break;
		case 38: updateHotAirBalloon(); break;
		case 39: updateMagnifier(); break;
		case 40: updateMissile(); break;
		case 41: updateNitro(); break;
		case 42: idleBlink(); break;
		case 43: updateWick(); break;
		case 44: updateConveyor(); break;
		case 45: idleWhileAnim(); break;
		case 46: idleTwo(); break;
		case 47: idleHidden(); break;
		case 48: updateMouse(); break;
		case 49: patrol(); break;
		case 50: idleDrift(); break;
		case 98: idleNone(); break;
		case 99: syncIgnore(); break;
		default: break;
		}
	}
	
	/**
	 * Besides the frame, this resets the box to the new tile size and sets last to pos, which
	 * zeroes the motion carried into the next step.
	 */
	public void setFrame(int frame) {
		this.frame = frame;
		// Frame -1 drops the sprite, so later draw calls skip it.
		if(frame == -1) {
			anim = null;
			return;
		}
		anim.setFrame(frame);
		radiusX = anim.tileW << 7;
		radiusY = anim.tileH << 7;
		lastX = posX;
		lastY = posY;
		active = 1;
	}
	
	/**
	 * Draws the beam from this actor's position in the direction dirs[0]. The colour comes from
	 * the emitter in target.
	 */
	public void drawBar(Graphics g) {
			// Emitter kind 25 draws blue, kind 26 green, and anything else red.
			switch(this.target.kind) {
			case 25: 
				g.setColor(0, 0, 255);
			break;
			case 26:
				g.setColor(0, 255, 0);
			break;
			default:
				g.setColor(255, 0, 0);
			break;
			}
			
			int x = posX >> 8;
			int y = posY >> 8;
			x = x - MapScreen.cameraX;
			y = y - MapScreen.cameraY;
			
			// The 1 px offset on the thin side centres a thin bar on the beam's line. Directions 2
			// and 3 draw the rectangle back from the start point.
			switch(this.dirs[0]) {
			case 0:
				//horizontal, right
				g.fillRect(x, y - 1, barWidth,this.barHeight);
			break;
			case 1:
				//vertical, down
				g.fillRect(x - 1, y, barWidth,this.barHeight);
			break;
			case 2:
				//horizontal, left
					g.fillRect(x - this.barWidth	, y - 1,this.barWidth,this.barHeight);
			break;
			case 3:
				//vertical, up
				g.fillRect(x - 1, y - this.barHeight, barWidth,this.barHeight);
			break;
			default:
			break;
			}
			
			// Zeroed after each draw, so an emitter that stops casting leaves no bar the next
			// frame.
			this.barHeight = 0;
			this.barWidth = 0;
		
	}
	
	/**
	 * Converts fixed-point positions to screen pixels by dropping the fraction and subtracting the
	 * camera. Extras for some kinds draw under the sprite and others over it.
	 */
	public void draw(Graphics g) {
		g.setFont(the_inc_machine.font);
		int x = posX >> 8;
		int y = posY >> 8;
		int tx=0, ty=0;
		x = x - MapScreen.cameraX;
		y = y - MapScreen.cameraY;
		if(target != null) {
			tx = target.posX >> 8;
			ty = target.posY >> 8;
			tx = tx - MapScreen.cameraX;
			ty = ty - MapScreen.cameraY;
		}
		
		switch(this.kind) {
		case 39:
			if(target == null)
				break;
			
			g.setColor(255, 255, 0);
			// Yellow cone from this actor's top to just above the lit actor's lower edge. It only
			// shows while updateMagnifier holds a target.
			g.fillTriangle(x, y, x, y - (radiusY >> 8), tx, ty + (target.radiusY >> 8) - 4);
		break;
		case 98:
			g.setColor(0, 0, 0);
			// A 1 px black line beside a white one of length 2 * radiusY pixels, so the string
			// stays visible on any background.
			g.drawLine(x + 1, y - (radiusY >> 8), x + 1, y + (radiusY >> 8));
			g.setColor(255, 255, 255);
			g.drawLine(x, y - (radiusY >> 8), x, y + (radiusY >> 8));
		break;
		case 25:
		case 26:
		case 27:
			// A laser's own beam is drawn under its sprite, and only once castBeam has sized it.
			if(this.barWidth == 0 || barHeight == 0)
				break;
			
			drawBar(g);
		break;
		default: break;
		}
		
		if(anim != null)  {
			anim.draw(g, (posX >> 8) - MapScreen.cameraX, (posY >> 8) - MapScreen.cameraY);
		}
		
		switch(kind) {
		// A mirror's reflected beam is drawn over the mirror.
		case 28:
			if(this.barWidth == 0 || barHeight == 0)
				break;
			
			drawBar(g);
		break;
		case 42:
			if(this.state != 2)
				break;
			
			g.setColor(0, 0, 255); //aura
				// k runs 0 to 31 and starts again, so the ring's diameter grows to 31 px around a
				// centre kept near (x - 12, y - 12).
				int k = (int) (GameEngine.getTime() % 32L);
				g.drawArc(x - 12 - (k >> 1), y - 12 - (k >> 1), k, k, 0, 360);
		break;
		
		case 44:
			if(target == null)
				break;
			g.setColor(0, 0, 0);
			g.drawLine(x - 5, y, tx - 5, ty);
			g.drawLine(x + 7, y, tx + 7, ty);
			g.setColor(255, 255, 255);
			g.drawLine(x - 6, y, tx - 6, ty);
			g.drawLine(x + 6, y, tx + 6, ty);
		break;
		case 50:
			if(target == null)
				break;
			
			int x1 = (posX >> 8);
			int y1 = (posY >> 8);
			int x2 = target.posX >> 8;
			int y2  = target.posY >> 8;
			
			x1  = x1 - MapScreen.cameraX;
			y1 = y1 - MapScreen.cameraY;
			x2 = x2 - MapScreen.cameraX;
			y2  = y2 - MapScreen.cameraY;
			
			// Rope from the anchor to its bucket, with a black copy 1 px to the right.
			g.setColor(0);
			g.drawLine(x1 + 1, y1, x2 + 1, y2);
			g.setColor(16777215);
			g.drawLine(x1, y1, x2, y2);
			
		break;
		
		default:
			break;
		}

	}
	
	/**
	 * Cycles frames 0 to 2, or 3 to 5 when facing is 3. For example, frame 2 at facing 0 goes to
	 * 0, and frame 5 at facing 3 goes to 3.
	 */
	public void nextFrame() {
		int newFrame;
		newFrame = this.frame;
		
		newFrame++;
		
		if(facing == 3) {
			if(newFrame>5)
				newFrame = 3;
		} else {
			if(newFrame > 2)
				newFrame = 0;
		}
		
		this.savedFrame = newFrame;
		this.setFrame(newFrame);
	}

	/**
	 * Rotates the actor. With bit 2 it toggles facing between 0 and 3 with a 3-frame jump. With
	 * bit 4 it toggles facing between 0 and 2 with a 1-frame jump. Otherwise facing steps through
	 * 0 to 3.
	 */
	public void advance() {
		if((this.flags & 2) != 0) {
			if(this.facing == 3)
				this.setFrame(this.frame - 3);
			else
				this.setFrame(this.frame + 3);
			
			// XOR with 3 swaps 0 and 3, and the frame shifts by 3 in the matching direction.
			this.facing ^= 3;
		}
		else if((this.flags & 4) != 0) {
			if(this.facing == 2)
				this.setFrame(this.frame - 1);
			else
				this.setFrame(this.frame + 1);
			
			this.facing ^= 2;
		}
		else {
			this.facing++;
			
			// Kind 40 never faces 1. Its frames 0, 1 and 2 stand for facings 0, 2 and 3, matching
			// how setMissileState builds facing from savedFrame.
			if(this.kind == 40 && this.facing == 1)
				this.facing++;
			
			if(this.facing > 3)
				this.facing = 0;
			
			if(this.kind == 40 && this.facing > 0)
				this.setFrame(facing - 1);
			else
				this.setFrame(this.facing);
		}
		this.savedFrame = this.frame;
	}
	
	/**
	 * Bit 4 tells advance to toggle between the two horizontal facings. Starting facing is 0 for
	 * saved frame 0 and 2 for any other.
	 */
	public void flipDirection() {
		this.flags |= 4;
		this.facing = (this.savedFrame == 0 ? 0 : 2);
	}
	
	// moves by the last overlap depth and slides/bounces the previous position along the contact normal
	public void moveStep() {
		// overlapsBox zeroes one depth, so with an exact root the divisions give a unit normal:
		// -1, 0 or 1 on one axis and 0 on the other.
		long sqrt = GameEngine.sqrt(dx * dx + dy * dy);
		int dx1, dy1;
		
		if(sqrt == 0) {
			dx1 = 0;
			dy1 = 0;
		} else {
			dx1 = (int)(dx / sqrt);
			dy1 = (int)(dy / sqrt);
		}
		
		int moveX = posX - lastX;
		int moveY = posY - lastY;
		// A negative dot means the actor is moving into the surface. Moving away only gets pushed
		// out, with no bounce or friction.
		int dot = moveX * dx1 + moveY * dy1;
		
		long slideX, slideY, bounceX, bounceY;
		if(dot < 0) {
			long pushX = dot * dx1;
			long pushY = dot * dy1;
			long tangentX = moveX - pushX;
			long tangentY = moveY - pushY;
			// Friction keeps 244/256 of the sliding motion: a tangential step of 512 loses 24 and
			// becomes 488.
			slideX = tangentX * 12L >> 8;
			slideY = tangentY * 12L >> 8;
			// Falling at 1000 onto a floor gives push 1000. At speed 256 the new downward speed is
			// 1000 - 1000 = 0. At speed 406 it is 1000 - 1585 = -585, a bounce.
			bounceX = pushX * speed >> 8;
			bounceY = pushY * speed >> 8;
		} else {
			slideY = 0L;
			slideX = 0L;
			bounceY = 0L;
			bounceX = 0L;
		}
		
		// Moves out of the overlap by the full depth.
		posX = (int)(posX + dx);
		posY = (int)(posY + dy);
		
		// Moving last by the depth plus bounce and slide removes them from pos - last, so the next
		// step uses the new velocity.
		lastX = (int)(lastX + (dx + bounceX + slideX));
		lastY = (int)(lastY + (dy + bounceY + slideY));
	}
	
	/**
	 * Leaves the overlap depths in dx and dy for moveStep, and overwrites them even when there is
	 * no overlap. The sign points from the other box toward this actor.
	 */
	public boolean overlapsBox(int posX, int posY, int radX, int radY) { //tests for AABB intersection
		boolean flag = false;
		
		dx = radX + radiusX - Math.abs(this.posX - posX);
		
		if(dx > 0) {
			dy = radY + radiusY - Math.abs(this.posY - posY);
			
			if(dy > 0) {
				flag = true;
				// X is the push axis when its depth is shallower and the actor moved sideways, or
				// when the actor did not move vertically. Otherwise the push is along y.
				if(dx < dy && Math.abs(this.posX - lastX) != 0) {
					dy = 0;
					if(this.posX < posX)
						dx *= -1;
				} else if(dx>= dy && Math.abs(this.posY - this.lastY) == 0) {
					dy = 0;
					if(this.posX < posX)
						dx *= -1;
				} else {
					dx = 0;
					if(this.posY < posY)
						dy *= -1;
				
				}
			}
		}
		
		return flag;
	}

	/**
	 * Moving actr's centre 96 px away and widening it by 96 px leaves its near edge in place. With
	 * this actor at 0, actr at 10 px and half widths 4 and 3, both forms give depth 4 + 3 - 10 =
	 * -3, so the result matches a plain test of actr's box.
	 */
	public boolean overlapsUnit(Actor actr) {
		int thingX = actr.posX;
		int thingY = actr.posY;
		int radX = actr.radiusX;
		int radY = actr.radiusY;
		
		if(thingX > this.posX) {
			thingX += 96 << 8;
			radX += 96 << 8;
		} else {
			thingX -= 96 << 8;
			radX += 96 << 8;
		}
		
		if(thingY > this.posY) {
			thingY += 96 << 8;
			radY += 96 << 8;
		} else {
			thingY -= 96 << 8;
			radY += 96 << 8;
		}
		
		return overlapsBox(thingX, thingY, radX, radY);
	}
	
	/**
	 * Applies the step queued by setPendingMove and pushes out of every solid actor it then
	 * overlaps. It returns the last actor pushed against, or null.
	 */
	public final Actor findNearest() { 
		int x = posX - lastX, y = posY - lastY;
		// The step is clamped to 5376, which is 21 px, per axis. Falling at 5000 with 1000 pending
		// moves only 5376.
		x = Math.min(5376, Math.max(-5376, x + pendingX));
		y = Math.min(5376, Math.max(-5376, y + pendingY));
		posX = lastX + x;
		posY = lastY + y;
		
		Actor thing = null;
		GameEngine.mapScreen.resetIterator();
		Actor thing1;
		while((thing1 = GameEngine.mapScreen.nextActor()) != null) {
			// Actors with bit 8 are passed by. The check runs after overlapsUnit, which has
			// already stored depths for moveStep.
			if(thing1 != this && overlapsUnit(thing1) && (thing1.flags & 8) == 0) {
				thing = thing1;
				moveStep();
			}
		}
		return thing;
	}
	
	/**
	 * Every caller follows this with findNearest, which turns the carried motion plus pending into
	 * the actual move.
	 */
	public final void setPendingMove(int dirX, int dirY, boolean flag) {
		int x = this.lastX;
		int y = this.lastY;
		pendingX = velX + dirX;
		pendingY = velY + dirY;
		velY = 0;
		velX = 0;
		lastX = posX;
		lastY = posY;
		// Carries the last step forward from the older last position that was saved before it was
		// overwritten.
		posX += posX - x;
		// Gravity adds 231, about 0.9 px, to the downward step each tick.
		posY += posY - y + (flag ? 231 : 0);
	}
	
	/**
	 * Reports whether a strip dist wide beside this actor, on the right or left side, is free of
	 * solid actors. Pushers test this before shifting an actor by dist.
	 */
	public final boolean canPassSide(boolean isright, int dist) {
		boolean clear = true;
		
		int offset;
		// The strip's centre is half of dist past this actor's edge, and its half height is 1 px
		// less than this actor's. Touching the floor or ceiling does not count as blocked.
		offset = isright ? radiusX + (dist >> 1) : -(radiusX + (dist>> 1));
				
		// Walks the list with its own cursor from the head, not with resetIterator and nextActor.
		Actor curr = GameEngine.mapScreen.getActorHead();
		while(clear && (curr = GameEngine.mapScreen.nextActorAfter(curr)) != null) {
			if (curr != this) {
				if ((curr.flags & 8) == 0 && curr.overlapsBox(posX + offset, posY, dist >> 1, radiusY - 256)) {
					clear = false;
				}
			}
		}
		
		return clear;
	}
	
	/**
	 * State 0 sets the bounce by variant: saved frames 0 to 5 add 150, 25, 125, 0, 200 and 275 to
	 * 256. Bit 0x800 lets conveyors carry the ball and switches feel it.
	 */
	public final void setBallState() {
		if(state==0) {
			this.flags |= 0x800;
			speed = 256;
			switch (savedFrame) {
				case 0: speed += 150; break;
				case 1: speed += 25; break;
				case 2: speed += 125; break;
				case 3: speed += 0; break;
				case 4: speed += 200; break;
				case 5: speed += 275; break;
				default: break; 
			}
			this.setFrame(savedFrame);
		} else if(state == 1) {
			// Falling again, so the rolling step from state 2 is cleared.
			velX = 0;
		} else if(state==2) {
			// velX is the per-tick step that updateBall uses in state 2. 1216 is 4.75 px, and it is
			// doubled when riding a kind 0.
			if(this.target.kind == 0)
				velX = 1216 * 2;
			else
				velX = 1216;
		}
	}
	
	
	/**
	 * Hangs a kind-98 string from this actor's position to its target's height. The string's
	 * target is this actor, so cutting it frees this actor.
	 */
	private void spawnLine() {
		if(target == null) 
			return;
		
		Actor rod = new Actor(98);
		rod.radiusX = 1024;
		// The string's centre is halfway between the two heights. With a target 40 px above,
		// radiusY is 20 px and the centre is 20 px up.
		rod.radiusY = Math.abs(target.posY - this.posY) >> 1;
		rod.posX = posX;
		if(target.posY < posY)
			rod.posY = posY - rod.radiusY;
		else
			rod.posY = posY + rod.radiusY;
		rod.setState((byte) 0);
		rod.target = this;
		
		GameEngine.mapScreen.appendActor(rod);
	}
	
	/**
	 * State 1 falls and looks for a piece to roll on. State 2 rolls along target at velX per tick
	 * until it leaves the piece, hits something or moves onto the next piece.
	 */
	public final void updateBall() {
		if(state == 1) {
			setPendingMove(0, 0, true);

			Actor item = findNearest();
			if(item == null) 
				return;

			switch(item.kind) {
			case 0:
			case 5:
				// moving up or down: align on x
				if((item.kind == 5 && item.frame > 2) || ((item.kind == 0)
						&& (item.frame == 1 || item.frame == 3))) {
					if(this.overlapsBox(item.posX, item.posY, 256, (item.radiusY + 512))) {
						lastX = posX = item.posX;
						if(item.kind == 0) {
							if(item.frame == 1)
								facing = 1;
							else
								facing = 3;
						} else if(item.posY > this.posY)
							this.facing = 1;
						else
							this.facing = 3;
						this.target = item;
						this.setState((byte) 2);
					}
					return;
				}
				// On a horizontal piece it snaps to the piece's height. Kind 0 gives direction 0
				// for frame 0 and 2 otherwise, and kind 5 rolls toward the piece's centre.
				if(this.overlapsBox(item.posX, item.posY, (item.radiusX+512), 256)) {
					this.lastY = this.posY = item.posY;
					if(item.kind == 0) {
						if (item.frame == 0)
							this.facing = 0;
						else
							this.facing = 2;
					} else if(item.posX > this.posX)
						this.facing = 0;
					else
						this.facing = 2;
					this.target = item;
					// target is set first because setBallState reads target.kind to choose the
					// rolling speed.
					this.setState((byte) 2);
				}
				return;
			// These kinds are only set off: the switch falls through to item.setState(2) below.
			case 10:
			case 16:
			case 17:
			case 36:
			case 37:
			case 42:
				break;
			case 18:
				// The lift lifts whatever last set it off.
				item.target = this;
				break;
			case 99: {
				Actor mc = item.target;
				
				// Only a kind-1 owner without bit 0x40 can take the ball; box edges and disabled
				// children stop here.
				if(mc.kind != 1 || (mc.flags & 0x40) != 0)
					return;
				int leftX = 0,
						leftY = 0,
						facing = -1,
						rightX = 0,
						rightY = 0;
				// The entry point of each child is the edge behind its direction of travel: facing
				// 0 enters at the left edge, facing 3 at the bottom edge.
				switch(mc.leftChild.facing){
				case 0:
					leftX = -mc.leftChild.radiusX;
					leftY = 0;
					break;
				case 1:
					leftX = 0;
					leftY = -mc.leftChild.radiusY;
					break;
				case 2:
					leftX = mc.leftChild.radiusX;
					leftY = 0;
					break;
				case 3:
					leftX = 0;
					leftY = mc.leftChild.radiusY;
					break;
				default:
				break;
				}
				
				switch(mc.rightChild.facing){ 
				case 0:
					rightX = -mc.rightChild.radiusX;
					rightY = 0;
					break;
				case 1:
					rightX = 0;
					rightY = -mc.rightChild.radiusY;
					break;
				case 2:
					rightX = mc.rightChild.radiusX;
					rightY = 0;
					break;
				case 3:
					rightX = 0;
					rightY = mc.rightChild.radiusY;
					break;
				default:
				break;
				}
				
				// The ball joins the child whose entry point it touches within 1 px, trying the
				// left child first.
				if(overlapsBox(mc.leftChild.posX + leftX, mc.leftChild.posY + leftY, 256, 256)) {
					facing = mc.leftChild.facing;
				} else if(overlapsBox(mc.rightChild.posX + rightX, mc.rightChild.posY + rightY, 256, 256)) 
					facing = mc.rightChild.facing;
				else
					return;
					
				if(facing != 2 && facing != 0)
					this.lastX = posX = item.posX;
				else
					this.lastY = posY = item.posY;
				
				this.facing = facing;
				this.target = item;
				this.setState((byte) 2);
				return;
			}
			default:
				return;
			}
			if(item.state != 2)
				item.setState((byte) 2);
		} else if(this.state == 2) {
			Actor thing = null;
			
			// Each tick the ball steps velX along its facing and probes a box its own size just
			// past the end of target, where the next piece would start.
			if(this.facing != -1) {
				int x, y;
				if(this.facing != 1 && this.facing != 3) {
					this.lastX = this.posX;
					if(this.facing == 2)
						this.posX -= this.velX;
					else
						this.posX += this.velX;
					x = this.target.posX + ((this.facing == 0) ? (target.radiusX + radiusX) : (-(target.radiusX + radiusX)));
					y = this.target.posY;
				} else {
					this.lastY = this.posY;
					if(this.facing == 1)
						this.posY += this.velX;
					else
						this.posY -= this.velX;
					x = this.target.posX;
					y = this.target.posY + ((this.facing == 1) ? (this.target.radiusY + this.radiusY) : (-(this.target.radiusY + this.radiusY)));
				}
				
				GameEngine.mapScreen.resetIterator();
				Actor thing1;
				// Only the first solid actor found, other than itself and target, is kept.
				while((thing1 = GameEngine.mapScreen.nextActor()) != null && thing == null) {
					if(thing1 != this && thing1 != this.target  && (thing1.flags & 8) == 0 
							&& thing1.overlapsBox(x, y, radiusX, radiusY)) {
						thing = thing1;
					}
				}
			} else {
				// Stopped: last is set to pos so no motion carries over.
				this.lastX = this.posX;
				this.lastY = this.posY;
			}
			
			boolean passable = false;
			switch(this.facing) {
			case 2:
			case 0:
				// On a same-direction child of an enabled kind-1 owner, the ball moves to the
				// other child once inside the child's far inner edge. It is placed at that child's
				// inner edge, and its new direction depends on that child's facing.
				if(this.target.kind == 99 && this.target.target.kind == 1 && (this.target.target.flags & 0x40) == 0
						&& this.target.facing == this.facing) {
					if(((this.facing == 2) &&  (this.posX < this.target.posX + this.target.radiusX - radiusX)) ||
							((this.facing == 0) && (this.posX > target.posX - target.radiusX + this.radiusX))) {
						Actor sibling = null;
						if(this.target == this.target.target.leftChild)
							sibling = target.target.rightChild;
						else
							sibling = target.target.leftChild;
						
						if(sibling.facing == 3) {
							this.facing = 1;
							this.lastY = this.posY = sibling.posY + sibling.radiusY - this.radiusY;
						} else {
							this.facing = 3;
							this.lastY = this.posY = sibling.posY - sibling.radiusY + this.radiusY;
						}

						lastX = posX = sibling.posX;
						target = sibling;
					}
					break;
				}
				// With nothing ahead, the ball falls only once it is fully past the piece's end.
				// Otherwise it keeps rolling.
				if(thing == null) {
					if(this.posX < this.target.posX - this.target.radiusX - this.radiusX
							|| this.posX > this.target.posX + this.target.radiusX + this.radiusX)
						setState((byte) 1);
					break;
				}
				if(!this.overlapsUnit(thing))
					break;
				// A piece only counts as a continuation if it sits at exactly the same height as
				// the current one.
				if(thing.posY == this.target.posY) {
					if(thing.kind == 5 && thing.frame < 3)
						passable = true;
					else if(thing.kind == 0 && (thing.frame == 0 || thing.frame == 2))
						passable = true;
					else if(thing.kind == 99 && thing.target.kind == 1
							&& (thing.target.flags & 0x40) == 0 && thing.facing == this.facing)
						passable = true;
				}
				
				if(passable) {
					this.target = thing;
					// A kind-0 piece resets the speed for kind 0 and can turn the ball back: frame
					// 0 sends it toward +x and frame 2 toward -x.
					if(thing.kind == 0) {
						this.setState((byte) 2);
						if(this.facing == 2 && thing.frame == 0)
							this.facing = 0;
						else if(this.facing == 0 && thing.frame == 2)
							this.facing = 2;
					}
				} else {
					// A blocker stops the ball flush against it, and facing -1 makes later ticks
					// stand still.
					if(this.facing == 0)
						lastX = posX = thing.posX - thing.radiusX - radiusX;
					else
						lastX = posX = thing.posX + thing.radiusX + radiusX;
					this.facing = -1;
				}
				break;

			// Same as the horizontal case with the axes swapped: pieces must share target's x, and
			// vertical kind-5 frames are > 2.
			case 1:
			case 3:
				if(this.target.kind == 99 && this.target.target.kind == 1
					&& (this.target.target.flags & 0x40) == 0 && this.target.facing == this.facing) {
					if(((this.facing == 3) && (this.posY < this.target.posY + this.target.radiusY -
								this.radiusY)) || ((this.facing == 1) && (this.posY > this.target.posY -
							this.target.radiusY + this.radiusY))) {
						Actor sibling = null;
						if(this.target == this.target.target.leftChild)
							sibling = this.target.target.rightChild;
						else
							sibling = this.target.target.leftChild;
						
						if(sibling.facing == 0) {
							this.facing = 2;
							this.lastX = this.posX = sibling.posX - sibling.radiusX + this.radiusX;
						} else {
							this.facing = 0;
							this.lastX = this.posX = sibling.posX + sibling.radiusX - this.radiusX;
						}
						
						this.lastY = this.posY = sibling.posY;
						this.target = sibling;
					}
					break;  
				}
				if(thing == null) {
					if(this.posY < this.target.posY - this.target.radiusY - this.radiusY
							|| this.posY > this.target.posY + this.target.radiusY + this.radiusY)
						setState((byte) 1);
					break;
				}
				if(!this.overlapsUnit(thing))
					break;
				if(thing.posX == this.target.posX) {
					if(thing.kind == 5 && thing.frame > 2)
						passable = true;
					else if(thing.kind == 0 && (thing.frame == 1 || thing.frame == 3))
						passable = true;
					else if(thing.kind == 99 && thing.target.kind == 1
							&& (thing.target.flags & 0x40) == 0 && thing.facing == this.facing)
						passable = true;
				}
				
				if(passable) {
					this.target = thing;
					if(thing.kind == 0) {
						this.setState((byte) 2);
						if(this.facing == 1 && thing.frame == 3)
							this.facing = 3;
						else if(this.facing == 3 && thing.frame == 1)
							this.facing = 1;
					}
				} else { 
					if(this.facing == 1) {
						this.lastY = this.posY = thing.posY - thing.radiusY - this.radiusY;
						this.facing = -1;
					} else {
						this.lastY = this.posY = thing.posY + thing.radiusY + this.radiusY;	
						this.facing = -1;
					}
				}
				break;
			default:
			break;
			}
		}
	}

	/**
	 * Only state 0 sets bit 1 and restores the saved frame; stepAnim plays the animation in state
	 * 1.
	 */
	public final void activate() {
		if(state != 0)
			return;
		flags |= 1;
		setFrame(savedFrame);
	}
	
	public final void stepAnim() {
		if(state != 1)
			return;
		anim.stepFrame();
	}
	
	// places the two kind-99 children along this actor's edges for the current frame
	public final void layoutChildren() {
		// In frame 0 the left child takes the left half at full height and travels up. The right
		// child takes the upper-right quarter and travels toward -x. The other frames rotate this
		// layout.
		switch(frame) {
		case 0:
			leftChild.radiusX = radiusX >> 1;
			leftChild.radiusY = radiusY;
			leftChild.posX = posX - (radiusX >> 1);
			leftChild.posY = posY;
			leftChild.facing = 3;
			rightChild.radiusX = radiusX >> 1;
			rightChild.radiusY = radiusY >> 1;
			rightChild.posX = posX + (radiusX >> 1);
			rightChild.posY = posY - (radiusY >> 1);
			rightChild.facing = 2;
			break;
		case 1:
			leftChild.radiusX = radiusX;
			leftChild.radiusY = radiusY >> 1;
			leftChild.posX = posX;
			leftChild.posY = posY - (radiusY >> 1);
			leftChild.facing = 0;
			rightChild.radiusX = radiusX >> 1;
			rightChild.radiusY = radiusY >> 1;
			rightChild.posX = posX + (radiusX >> 1);
			rightChild.posY = posY + (radiusY >> 1);
			rightChild.facing = 3;
			break;
		case 2:
			leftChild.radiusX = radiusX >> 1;
			leftChild.radiusY = radiusY;
			leftChild.posX = posX + (radiusX >> 1);
			leftChild.posY = posY;
			leftChild.facing = 1;
			rightChild.radiusX = radiusX >> 1;
			rightChild.radiusY = radiusY >> 1;
			rightChild.posX = posX - (radiusX >> 1);
			rightChild.posY = posY + (radiusY >> 1);
			rightChild.facing = 0;
			break;
		case 3:
			leftChild.radiusX = radiusX;
			leftChild.radiusY = radiusY >> 1;
			leftChild.posX = posX;
			leftChild.posY = posY + (radiusY >> 1);
			leftChild.facing = 2;
			rightChild.radiusX = radiusX >> 1;
			rightChild.radiusY = radiusY >> 1;
			rightChild.posX = posX - (radiusX >> 1);
			rightChild.posY = posY - (radiusY >> 1);
			rightChild.facing = 1;
			break;
		default:
			break;
		}
	}
	
	/**
	 * Builds the two kind-99 edge actors and places them from this actor's frame.
	 */
	public final void createChildren() {
		if(state == 0) {
			// 9 sets bits 1 and 8. Bit 8 hides the owner from collisions, so only its two children
			// collide.
			flags |= 9;
			setFrame(savedFrame);
			leftChild = new Actor(99);
			leftChild.target = this;
			GameEngine.mapScreen.appendActor(leftChild);
			rightChild = new Actor(99);
			rightChild.target = this;
			GameEngine.mapScreen.appendActor(rightChild);
			// Runs after setFrame because the layout is cut from the radius that setFrame sets.
			layoutChildren();
		}
	}
	
	public final void idleStep() {}
	
	/**
	 * Bits 1 and 2 are set, and bit 2 makes advance use the vertical toggle.
	 */
	public final void setUpPipe() { 
		if(state != 0)
			return;
		flags |= 0x3;
		setFrame(savedFrame);
	}
	
	public final void idleHold() {}
	
	public final void setUpWall() {
		if(state != 0)
			return;
		flags |= 0x3;
		setFrame(savedFrame);
	}
	
	public final void idleWait() {}
	
	public final void setBalloonState() {
		if(state == 0) {
			// Speed 306 gives a small bounce: rising into a ceiling at 1000, the new speed is 1000
			// - 1195 = -195, away from it.
			this.speed = 306;
			// Each variant has two frames, intact at 2n and popped at 2n + 1.
			setFrame(savedFrame << 1);
			this.spawnLine();
		} else if(state == 3) {
			setFrame((savedFrame << 1) + 1);
		}
	}
	
	public final void updateBalloon() {
		if(state == 1 && target == null) {
			// Only an untethered balloon moves. The lift of -307 plus gravity of 231 nets -76 per
			// tick, so it speeds up upward.
			this.setPendingMove(0, -307, true);
			
			Actor item = this.findNearest();
			if(item == null)
				return;
			// Touching a kind-19 actor pops the balloon.
			if(item.kind == 19)
				this.setState((byte)3);
		} else if(this.state == 3) {
			// Bit 0x10 is set once the pop animation's stepFrame reports the end.
			if(this.anim.stepFrame() == true)
				flags |= 0x10;
		}
	}
	
	public final void enterIdle() {
		flags |= 0x1000;
		setFrame(0);
	}
	
	public final void idlePause() {}
	
	/**
	 * State 2 shows the next frame and cuts every string it overlaps, and every rope that crosses
	 * either diagonal of its box.
	 */
	public final void setHedgeTrimmersState() {
		if(this.state == 0)
			setFrame(0);
		else if(this.state == 2) {
			setFrame(this.frame + 1);
			GameEngine.mapScreen.resetIterator();
			Actor curr;
			while((curr = GameEngine.mapScreen.nextActor()) != null) {
				// A string set to state 2 frees what it held and removes itself.
				if(curr.kind == 98 && curr.state != 2) {
					if(this.overlapsUnit(curr)) {
						curr.setState((byte) 2);
					}
				}
			}
			
			// the two diagonals of this actor's box
			int ax1 = posX - radiusX;
			int ay1 = posY - radiusY;
			int ax2 = posX + radiusX;
			int ay2  = posY + radiusY;
			
			int bx1 = posX - radiusX;
			int by1 = posY + radiusY;
			int bx2 = posX + radiusX;
			int by2 = posY - radiusY;
			int cuts = 0;
			GameEngine.mapScreen.resetIterator();
			Actor link;
			while((link = GameEngine.mapScreen.nextActor()) != null) {
				// Only anchors that still hold a bucket are tested, from the anchor to the bucket.
				if(link.kind == 50 && link.target != null) {
					int startX = link.posX;
					int startY = link.posY;
					int endX = link.target.posX;
					int endY = link.target.posY;
					
					if(segmentsIntersect(ax1, ay1, ax2, ay2, startX, startY, endX, endY)
						|| segmentsIntersect(bx1, by1, bx2, by2, startX, startY, endX, endY)){
						// Clearing the bucket's target lets updateBucket drop it freely, and
						// clearing the anchor's target stops the rope being drawn.
						link.target.target = null;
						link.target = null;
					}
				}
			}
		}
	}

	/**
	 * Crosses the two segments' lines using y = slope * x + intercept, then checks that the
	 * crossing lies on both segments.
	 */
	public boolean segmentsIntersect(int ax1, int ay1, int ax2, int ay2, int bx1, int by1, int bx2, int by2) {
		int widthA = Math.abs(ax1 - ax2);
		int riseA;
		if(ax1 < ax2) {
			riseA = ay2 - ay1;
		} else {
			riseA = ay1 - ay2;
		}

		int slopeA = 0;
		if(widthA != 0) {
			// Slopes are integer quotients: a rise of 2048 over 4096 gives 0. A vertical segment
			// keeps slope 0; when it is the second one, the crossing is taken at its x below.
			slopeA = riseA / widthA;
		}

		// The intercept uses the first endpoint as given, whichever end has the smaller x.
		int interceptA = ay1 - slopeA * ax1;
		int widthB = Math.abs(bx1 - bx2);
		int riseB;
		if(bx1 < bx2) {
			riseB = by2 - by1;
		} else {
			riseB = by1 - by2;
		}

		int slopeB = 0;
		if(widthB != 0) {
			slopeB = riseB / widthB;
		}

		int interceptB = by1 - slopeB * bx1;
		long crossX = 0L;
		// A vertical second segment crosses the first's line at its own x. Otherwise equal
		// slopes leave crossX at 0.
		if(widthB == 0)
			crossX = bx1;
		else if(slopeA - slopeB != 0) {
			crossX = (interceptB - interceptA) / (slopeA - slopeB);
		}

		// Example: a first segment from (0,0) to (10,10) has slope 1 and intercept 0. A vertical
		// second one from (5,0) to (5,10) gives crossX 5 and crossY 5, inside both ranges, so the
		// result is true.
		long crossY = slopeA * crossX + interceptA;
		// True only when the crossing point is within the x and y range of both segments, with the
		// ends included.
		return crossX >= ax1 || crossX >= ax2 ? (crossX > ax1 && crossX > ax2 ? false : (crossY < ay1 && crossY < ay2 ? false : (crossY > ay1 && crossY > ay2 ? false : (crossX < bx1 && crossX < bx2 ? false : (crossX > bx1 && crossX > bx2 ? false : (crossY < by1 && crossY < by2 ? false : crossY <= by1 || crossY <= by2)))))) : false;
	}
	
	public final void idleRest() {}
	
	/**
	 * Bit 8 makes it pass-through, so a walker reaches it by overlapsUnit instead of bumping into
	 * it.
	 */
	public final void setHidden() {
		flags |= 8;
		setFrame(0);
	}
	
	public final void idleHidden() {}
	
	/**
	 * State 0 makes it solid, carried by conveyors and facing by saved frame. State 3 turns bit 8
	 * on and shifts the frame by +2. States 1 and 4 shift back by 2 when the frame is above 1.
	 */
	public final void setMouseState() {
		if(state == 0) {
			flags &= ~8;
			flags |= 0x800;
			flipDirection();
			setFrame(0);
		} else if(state != 1 && state != 4) {
			if(state == 3) {
				flags |= 8;
				setFrame(frame + 2);
			}
		} else if(frame > 1) {
			setFrame(frame - 2);
		}
	}
	
	public final void updateMouse() {
		// Clearing the sideways motion each tick means the walk is a steady 2048 per tick, not a
		// speed that builds up.
		lastX = posX;
		switch(state) {
		case 1: {
			setPendingMove(0, 0, true);
			Actor hit = findNearest();
			// Once standing on something solid, it looks for a kind-47 actor up to 384 px sideways
			// and about 12 px vertically, beyond the two boxes.
			if(hit != null && (hit.flags & 8) == 0) {
				GameEngine.mapScreen.resetIterator();
				Actor curr;
				// The loop ends when the state changes, so only the first such actor in list order
				// is picked.
				while((curr = GameEngine.mapScreen.nextActor()) != null && state == 1) {
					if(curr != this && curr.kind == 47 && overlapsBox(curr.posX, curr.posY, curr.radiusX + 98304, 3072)) {
						// Frame 3 walks toward -x and frame 2 toward +x, as state 2 reads it.
						if(curr.posX < posX)
							setFrame(3);
						else
							setFrame(2);
						setState((byte) 2);
					}
				}
			}
			break;
		}
		case 2: {
			boolean falling = true;
			boolean onHidden = false;
			boolean blocked = false;
			GameEngine.mapScreen.resetIterator();
			Actor curr;
			// Each solid actor is tested first as ground under the feet, with a half height of 6
			// px. Only if it is not ground is it tested as a wall 3 px deep at the leading edge.
			while((curr = GameEngine.mapScreen.nextActor()) != null) {
				if(curr == this)
					continue;
				if((curr.flags & 8) == 0) {
					if(curr.overlapsBox(posX, posY + radiusY, radiusX, 1536)) {
						// Stepping onto a kind-36 actor switches it on.
						if(curr.kind == 36 && curr.state != 2)
							curr.setState((byte) 2);
						falling = false;
						continue;
					}
					if(curr.overlapsBox(posX + (frame == 2 ? radiusX : -radiusX), posY, 768, radiusY))
						blocked = true;
					continue;
				}
				if(curr.kind == 47 && overlapsUnit(curr))
					onHidden = true;
			}
			// A wall wins over no ground, and no ground wins over having reached the target.
			if(blocked) {
				setState((byte) 4);
				break;
			}
			if(falling) {
				setState((byte) 1);
				break;
			}
			if(onHidden) {
				setState((byte) 3);
				break;
			}
			// Walks 8 px per tick toward the facing side, with gravity.
			setPendingMove(frame == 2 ? 2048 : -2048, 0, true);
			findNearest();
			break;
		}
		case 3: {
			GameEngine.mapScreen.resetIterator();
			Actor curr;
			while((curr = GameEngine.mapScreen.nextActor()) != null) {
				// Sets off a kind-11 actor when the walker overlaps the middle quarter of its
				// width.
				if(curr.kind == 11 && curr.state != 2 && overlapsBox(curr.posX, curr.posY, curr.radiusX >> 2, curr.radiusY))
					curr.setState((byte) 2);
			}
			break;
		}
		case 4:
			// Blocked: no new step is queued. findNearest only keeps it out of overlaps.
			findNearest();
			break;
		default:
			break;
		}
		anim.stepFrame();
	}
	
	public final void startWait() {
		if(state == 0) {
			// Bit 0x400 lets countNearby count and power it.
			flags |= 0x400;
			setFrame(0);
		} else if(state == 2) {
			setFrame(frame + 1);
		}
	}
	
	public final void idleGlow() {}
	
	public final void setBasketState() {
		if(state != 0)
			return;
		// Bit 0x800 lets a conveyor carry it. The string it hangs on holds it until cut.
		flags |= 0x800;
		this.spawnLine();
		this.setFrame(0);
	}
	
	public final void updateBasket() {
		// It stays put while tethered, and falls like the others once its string is cut.
		if(state == 0 || target != null)
			return;
		
		this.setPendingMove(0, 0, true);
		this.findNearest();
	}
	
	public final void markIgnored() {
		this.flags |= 8;
	}
	
	public final void idleDrift() {}
	
	private void spawnLink() {
		if(this.target == null)
			return;
		
		// The anchor (kind 50) sits where the old target was and points back at this actor.
		// ropeLength is their distance at that moment. draw and setHedgeTrimmersState reach this
		// actor through anchor.target.
		Actor actor = new Actor(50);
		actor.posX  = this.target.posX;
		actor.posY = this.target.posY;
		actor.target = this;
		this.target = actor;
		
		this.ropeLength = GameEngine.distance(this.posX, this.posY, this.target.posX, this.target.posY);
		GameEngine.mapScreen.appendActor(actor);
	}
	
	public final void setBucketState() {
		if(this.state != 0)
			return;
		
		// Bits 0x1000 and 0x800 are set. The rope to its anchor is built from the target set
		// before this call.
		this.flags |= 0x1000;
		this.flags |= 0x800;
		this.spawnLink();
		this.setFrame(0);
	}
	
	// pulls back toward the link's anchor when stretched past ropeLength
	public void moveAlongLine(long stretch) {
		if(stretch > this.ropeLength)
			stretch = this.ropeLength;
		
		// ropeLength >> 8 must be non-zero. The scale times a pixel offset gives a direction of
		// about 256 per unit length. For example, ropeLength 64 px gives scale 4, and an offset of
		// (64 px, 0) gives dirX 256.
		long scale = 256L / (this.ropeLength >> 8);
		long dirX = (this.posX - this.target.posX >> 8) * scale;
		long dirY = (this.posY - this.target.posY >> 8) * scale;
		
		// The pull grows with the stretch in pixels, capped at ropeLength. 2 px of stretch with
		// dirX 256 takes 512 off velX.
		this.velX += -(dirX * (stretch >> 8));
		this.velY +=  -(dirY * (stretch >> 8));
		
		// Damping removes 1/32 of the speed each tick: 3200 becomes 3100.
		this.velX -= (this.velX / 32);
		this.velY -= (this.velY / 32);

		this.posX += this.velX;
		this.posY += this.velY;
		
		// Setting last to pos here means findNearest adds no carried motion on top of the step
		// just taken.
		this.lastX = this.posX;
		this.lastY = this.posY;
		
		Actor item = this.findNearest();
		
		// After a hit by something solid, the velocity becomes whatever position change
		// findNearest left, so the swing does not keep its old speed.
		if(item != null && (item.flags & 8) == 0) {
			this.velX = this.posX - this.lastX;
			this.velY = this.posY - this.lastY;
		}
	}
	
	public final void updateBucket() {
		if(this.state != 1)
			return;
		
		boolean freeMove = true;
		if(this.target != null) {
			// Gravity is added before the predicted distance is taken, so a rope at full stretch
			// turns the fall into a swing.
			this.velY += 231;
			long dist = GameEngine.distance(this.posX + this.velX, posY + this.velY, this.target.posX, this.target.posY);
			
			dist -= this.ropeLength;
			// The rope takes over only when the next position would stretch past ropeLength;
			// otherwise the normal step runs.
			if(dist > 0) {
				freeMove = false;
				this.moveAlongLine(dist);
			}
		}
		
		if(freeMove) {
			this.setPendingMove(0, 0, true);
			Actor item;
			if((item = this.findNearest()) != null) {
				if(item.state != 2
						&& (item.kind == 10 || item.kind == 42 || item.kind == 16 || item.kind == 36)) {
					item.setState((byte) 2);
				}
			}
		}
	}
	
	public final void setAntigravityState() {
		if(this.state != 0)
			return;
		
		this.setFrame(0);
	}

	/**
	 * In state 1, kinds 7, 8 and 32 in a column up to 96 px above and below it are lifted. The
	 * frame shows whether anything is being lifted.
	 */
	public final void updateAntigravity() {
		if(this.state != 1)
			return;
		
		boolean pressed = false;
		GameEngine.mapScreen.resetIterator();
		Actor curr;
		while((curr = GameEngine.mapScreen.nextActor()) != null) {
			if((curr.kind == 7 || curr.kind == 8 || curr.kind == 32) && 
					curr.overlapsBox(this.posX, this.posY, this.radiusX, this.radiusY + 0x6000)) {
				if(curr.kind == 8)
					curr.posY += 0x133;
				else
					curr.velY = -462;
				pressed = true;
			}
		}
		
		int newFrame = !pressed ? 0 : 1;
		if(newFrame != this.frame) {
			setFrame(newFrame);
		}
		anim.stepFrame();
	}

	public final void setBlimpState() {
		if(this.state == 0) {
			this.flipDirection();
			this.setFrame(savedFrame);
			// Bit 0x200 lets booms, flames and beams set it off, and state 2 then explodes it.
			this.flags |= 0x200;
		} else if(state == 2) {
			this.spawnBoom();
			flags |= 0x10;
		}
	}

	public final void updateBlimp() {
		if(state == 0)
			return;

		// Flies 1.5 px per tick toward the facing side with no gravity. It turns around on any
		// contact.
		setPendingMove((this.facing == 0) ? 384 : -384, 0, false);
		Actor thing;
		if((thing = this.findNearest()) == null)
			return;
				
		boolean right = this.facing == 0;
		// Reversing the facing also moves the frame one step in the direction matching the old
		// heading.
		this.facing ^= 2;
		
		if(right)
			this.setFrame(this.frame +1);
		else
			this.setFrame(this.frame - 1);

		switch(thing.kind) {
		case 37:
		case 17:
			if(thing.state != 2)
				thing.setState((byte) 2);
		break;
		case 7:
			// A kind-7 actor in the way is shoved 12 px ahead if the space beyond it is free.
			if(thing.canPassSide(right, 3072))
				thing.posX += right ? 3072 : -3072;
		break;
		default: break;
		}
	}

	public final void setBoxState() {
		if(state != 0) 
			return;

		// Bit 8 makes the box itself pass-through; collisions happen with its three edge strips
		// instead.
		this.flags |= 8;
		this.setFrame(savedFrame);
		// Strips: one 12 px thick inside the edge at posY + radiusY, and one 6 px thick inside
		// each side edge, each taking the box's full length.
		Actor actor = new Actor(99); //top 
		actor.posX = this.posX;
		actor.posY = this.posY + this.radiusY - 1536;
		actor.radiusX = this.radiusX;
		actor.radiusY = 1536;
		actor.target = this;
		GameEngine.mapScreen.appendActor(actor);

		actor = new Actor(99); //left 
		actor.posX = this.posX - this.radiusX + 768;
		actor.posY = this.posY;
		actor.radiusX = 768;
		actor.radiusY = this.radiusY;
		actor.target = this;
		GameEngine.mapScreen.appendActor(actor);

		actor = new Actor(99); //right
		actor.posX = this.posX + this.radiusX - 768;
		actor.posY = this.posY;
		actor.radiusX = 768;
		actor.radiusY = this.radiusY;
		actor.target = this;
		GameEngine.mapScreen.appendActor(actor);
	}
	
	/**
	 * Every tick, state 2 means a kind 7 or 49 is inside the box by more than 6 px, and state 1
	 * means none is.
	 */
	public final void updateBox() {
		boolean blocked = false;
		GameEngine.mapScreen.resetIterator();
		Actor curr;
		while((curr = GameEngine.mapScreen.nextActor()) != null) {
			if((curr.kind == 7 || curr.kind == 49) && 
					curr.overlapsBox(this.posX, this.posY, this.radiusX - 0x0600, this.radiusY - 0x0600)) {
				blocked = true;
			}
		}
		
		if(blocked) {
			this.setState((byte) 2);
		} else {
			this.setState((byte) 1);
		}
	}

	/**
	 * State 2 shows the pushed frame and shoves kinds 7, 32 and 12 by 12 px. It checks a box 12 px
	 * wide and 6 px high just past its edge on the side frame 0 points to.
	 */
	public final void pushBack() {
		if(this.state == 0) {
			this.flipDirection();
			this.setFrame(savedFrame);
		} else if(this.state == 2) {
			int offset = 0;
			if(this.frame == 0)
				offset = radiusX + 1536;
			else
				offset = -radiusX - 1536;

			GameEngine.mapScreen.resetIterator();
			Actor curr;
			while((curr = GameEngine.mapScreen.nextActor()) != null) {
				if((curr.kind == 7 || curr.kind == 32 || curr.kind == 12) && curr.overlapsBox(this.posX + offset, this.posY, 1536, 768)) {
					boolean right = this.frame == 0;
					if(curr.canPassSide(right, 3072))
						curr.posX += right ? 3072 : -3072;
				}
			}

			this.setFrame(this.frame + 2);
		} 
	}

	/**
	 * While in state 2 it keeps setting off kinds 37 and 17 within 12 px of its sides.
	 */
	public final void pushOthers() {
		if(this.state != 2)
			return;
		
		GameEngine.mapScreen.resetIterator();
		Actor curra;
		while((curra = GameEngine.mapScreen.nextActor()) != null) {
			if(curra != this && (curra.kind == 37 || curra.kind == 17) && curra.state != 2) {
				if(curra.overlapsBox(this.posX, this.posY, this.radiusX + 0x0c00, this.radiusY)) {
					curra.setState((byte) 2);
				}
			}
		}
	}
	
	public final void pushThrough() {
		if(this.state == 0) {
			this.flipDirection();
			setFrame(savedFrame);
		} else if(state == 2) {
			// Reaches 36 px from its centre toward its frame-0 side, in a box 72 px wide and 6 px
			// high.
			int offset = frame == 0 ? 72 << 7 : -(72 << 7);

			GameEngine.mapScreen.resetIterator();
			Actor curr;
			while((curr = GameEngine.mapScreen.nextActor()) != null) {
				if((curr.kind == 7 || curr.kind == 37|| curr.kind == 32)
						&& curr.overlapsBox(posX + offset, posY, 72 << 7, 6 << 7)) {
					if(curr.kind == 37) {
						if(curr.state != 2)
							curr.setState((byte) 2);
					} else {
						boolean flag = this.frame == 0;
						// Kinds 7 and 32 are shoved 12 px when the space beyond them is free; kind
						// 37 is set off instead.
						if(curr.canPassSide(flag, 48 << 6))
							curr.posX += flag ? 48 << 6 : -(48<<6);
					}
				}
			}
			
			// keep the current size across the frame change
			int x = this.radiusX, y = this.radiusY;
			setFrame(frame + 2);
			this.radiusX = x;
			this.radiusY = y;
		}
	}
	
	public final void waitForAnim() {
		if(this.state != 2)
			return;
		
		// When the animation ends it returns to state 0, and pushThrough then restores the
		// starting frame so it can fire again.
		if(this.anim.stepFrame())
			this.setState((byte) 0);
	}
	
	public final void lockAndWait() {
		if(this.state != 0)
			return;
		
		// Bit 0x800 lets conveyors carry it and switches feel it.
		this.flags |= 0x800;
		this.flipDirection();
		this.setFrame(savedFrame);
	}
	
	public final void patrol() {
		// Sideways motion is dropped each tick, so walking is a steady 768, which is 3 px per
		// tick.
		this.lastX = this.posX;

		if(this.state == 1) {
			this.setPendingMove(0, 0, true);
			
			Actor actor = this.findNearest();
			if(actor != null) {
				this.setState((byte) 2);
			}
		} else if(this.state == 2) {
			this.anim.stepFrame();
			this.setPendingMove(this.facing == 0 ? 768 : -768, 0, true);
			this.findNearest();
			boolean steps = true;
			Actor item = null;
			
			GameEngine.mapScreen.resetIterator();
			Actor actor;
			while((actor = GameEngine.mapScreen.nextActor()) != null) {
				if(actor != this && (actor.flags & 8) == 0) {
					// ground below
					if(actor.overlapsBox(this.posX, this.posY + this.radiusY, 
							this.radiusX, 256)) {
						if(actor.kind == 36 && actor.state != 2)
							actor.setState((byte) 2);
						steps = false;
					}
					// wall ahead: the first one found
					if(item == null && actor.overlapsBox(this.posX + ((this.facing == 0) ? this.radiusX : -this.radiusX), 
							this.posY  - 256 , 1024, this.radiusY)) {
						item = actor;
					}
				}
			}
			// A wall, meaning the first solid actor at the leading edge, makes it turn. Kinds 17
			// and 37 there are set off too. Frame 0 shows facing 0 and frame 1 facing 2.
			if(item != null) {
				if(item.kind == 17 || item.kind == 37)
					item.setState((byte) 2);
				this.facing = this.facing ^ 2;
				if((this.facing == 0))
					this.setFrame(0);
				else
					this.setFrame(1);
			}
	
			// With no ground under it, it drops back to falling in state 1.
			if(steps == true)
				this.setState((byte) 1);
		}
	}
	
	public final void lift() {
		if(this.state == 0) {
			this.setFrame(0);
		} else if(this.state == 2) {
			// Each trigger raises the actor set by updateBall's kind-18 case by 6 px.
			this.target.posY -= 1536;
			this.setFrame(this.frame + 1);
		}
	}
	
	public final void finishAnim() {
		if(state != 2)
			return;
		
		if(anim.stepFrame())
			this.setState((byte) 0);
	}

	/**
	 * Runs for every state: sets bit 1 and restores the saved frame.
	 */
	public final void activateFlag() {
		flags |= 1;
		setFrame(savedFrame);
	}

	public final void idleSleep() {}

	public final void setFanState() {
		if(state != 0)
			return;

		// Bit 0x400 makes it powered through countNearby, which moves it to state 2.
		flags |= 0x400;
		this.flipDirection();
		setFrame(savedFrame);
	}
	
	public final void updateFan() {
		if(this.state != 2)
			return;
		
		this.anim.stepFrame();
		int reach = 60 << 8 ;
		GameEngine.mapScreen.resetIterator();
		Actor curr;
		while((curr = GameEngine.mapScreen.nextActor()) != null) {
			// The stream box is centred 30 px ahead with a 60 px half width, so it covers 30 px
			// behind to 90 px in front.
			if((curr.kind == 8 || curr.kind == 46) && curr.overlapsBox(this.posX 
					+ ((this.facing == 0) ? (reach >> 1) : -(reach >> 1)), this.posY, reach, this.radiusY)) {
				if(curr.kind == 8) {
					// The 76 impulse is added to the balloon's step each tick it stays in the
					// stream, so its sideways speed builds up.
					if(this.facing == 0)
						curr.velX = 76;
					else
						curr.velX = -76;
					
				} else if(curr.state != 2)
					curr.setState((byte) 2);
			}
		}
	}

	public final void setOutletState() {
		if(this.state == 0) {
			// Bit 8 makes it pass-through. State 1 goes straight on to state 2, where countNearby
			// powers what it counts.
			this.flags |= 8;
			this.setFrame(0);
		} else if(this.state == 1) {
			this.setState(((byte)2));
		}
	}
	
	public final void updateOutlet() {
		// The count, 0 to 2, of powered actors nearby goes to the sprite's slots.
		this.anim.setSlots(this.countNearby(2));
	}
	
	public final void setSolarPanelState() {

		// Runs for every state, so being hit by a beam also resets the frame.
		setFrame(0);
	}
	
	public final void updateSolarPanel() {
		if(state != 2)
			return;
			
		// With max 99, every powered actor in range is switched on.
		this.countNearby(99);
		this.anim.stepFrame();
	}
	
	/**
	 * Counts actors with bit 0x400 within 12 px of this actor's box, in list order up to max. In
	 * state 2 it also switches each one it counts to state 2.
	 */
	public final int countNearby(int max) {
		int count = 0;
		
		int rangeX = this.radiusX + 0xC00, rangeY = this.radiusY + 0xC00;
		
		GameEngine.mapScreen.resetIterator();
		Actor curra;
		while((curra = GameEngine.mapScreen.nextActor()) != null) {
			if((curra.flags & 0x400) != 0) {
				// Once max is reached, later matches are neither counted nor powered.
				if(count < max) {
					if(curra.overlapsBox(this.posX, this.posY, rangeX, rangeY)) {
						if(this.state == 2 && curra.state != 2) {
							curra.setState((byte) 2);
						}
						++count;
					}
				}
			}
		}
		return count;
	}

	public final void setSwitchState() { 
		if(this.state != 0)
			return;
		
		this.flags |= 8;
		this.setFrame(0);
	}
	
	public final void updateSwitch() {
		int bonus = 0;
		
		if(this.state == 1) {
			GameEngine.mapScreen.resetIterator();
			Actor curr;
			// Pressed by any actor with bit 0x800 that it overlaps. The loop ends once pressed.
			while((curr = GameEngine.mapScreen.nextActor()) != null && this.state != 2) {
				if((curr.flags & 0x800) != 0 && overlapsUnit(curr)) {
					this.setState((byte) 2);
				}
			}
		} else if(this.state == 2)
			bonus=3;
		// A pressed switch shows 3 plus the count, so 3 to 5, and being in state 2 it powers those
		// it counts.
		this.anim.setSlots(bonus+this.countNearby(2));

	}
	
	// casts a beam along dirs[0] and sizes the bar to the nearest hit
	public final void castBeam() {
		int dist;
		int offset;
		boolean vertical;
		// For direction 0 at x = 100 px on a 240 px wide map, dist is 140 px, offset 70 px. The
		// probe then spans 100 to 240 px.
		switch (this.dirs[0]) {
		case 3:
			vertical = true;
			dist = posY;
			offset = -dist >> 1;
			break;
		case 0:
			vertical = false;
			dist = (GameEngine.mapScreen.mapWidth << 8) - posX;
			offset = dist >> 1;
			break;
		case 1:
			vertical = true;
			dist = (GameEngine.mapScreen.mapHeight << 8) - posY;
			offset = dist >> 1;
			break;
		default:
			vertical = false;
			dist = posX;
			offset = -dist >> 1;
		}

		int halfDist = dist >> 1;
		Actor nearest = null;
		
		GameEngine.mapScreen.resetIterator();
		Actor curra;
		while((curra = GameEngine.mapScreen.nextActor()) != null) {
			if(curra != this) {
				int found = dist;
				if(vertical) {
					// The probe is half this actor's thickness across and runs from it to the map
					// edge. A hit is measured from centre to centre.
					if(curra.overlapsBox(this.posX, this.posY + offset, this.radiusX >> 1, halfDist)) {
						found = Math.abs(curra.posY - this.posY);
					}
				} else if(curra.overlapsBox(this.posX + offset, this.posY, halfDist, this.radiusY >> 1)) {
					found = Math.abs(curra.posX - this.posX);
				}
				// Keeps the closest hit, which becomes the beam's length.
				if(found < dist) {
					dist = found;
					nearest = curra;
				}
			}
		}
		if(nearest != null) {
			switch (nearest.kind) {
			case 22:
			case 98:
				if(nearest.state != 2)
					nearest.setState((byte) 2);
				break;
			case 28:
				// deflect the beam according to the mirror's facing
				nearest.dirs[0] = -1;
				switch (this.dirs[0]) {
				case 0:
					if(nearest.facing == 2)
						nearest.dirs[0] = 1;
					else if(nearest.facing == 3)
						nearest.dirs[0] = 3;
					break;
				case 1:
					if(nearest.facing == 3)
						nearest.dirs[0] = 2;
					else if(nearest.facing == 0)
						nearest.dirs[0] = 0;
					break;
				case 2:
					if(nearest.facing == 0)
						nearest.dirs[0] = 3;
					else if(nearest.facing == 1)
						nearest.dirs[0] = 1;
					break;
				case 3:
					if(nearest.facing == 2)
						nearest.dirs[0] = 2;
					else if(nearest.facing == 1)
						nearest.dirs[0] = 0;
					break;
				default:
					break;
				}
				// The mirror takes the emitter as target, so its bar gets the emitter's colour and
				// thickness, and the next receiver checks the emitter's kind.
				nearest.target = this.target;
				if (nearest.dirs[0] != -1) {
					nearest.castBeam();
				}
				break;

			case 29:
				// An outlet is switched on only by a beam of its colour: emitter kind 25 + n
				// matches outlet frame n.
				if(this.target.kind - 25 == nearest.frame)
					nearest.setState((byte) 2);
				break;
			default:
				// Any other actor with bit 0x200 is set off by the beam.
				if((nearest.flags & 0x200) != 0 && nearest.state != 2)
					nearest.setState((byte) 2);	
				break;

			}
		}
		
		// The bar is dist >> 8 px long and target.barThickness px thick. drawBar zeroes both after
		// drawing, so the bar must be rebuilt every tick.
		if(this.dirs[0] == 2 || this.dirs[0] == 0) {
			this.barWidth = dist >> 8;
			this.barHeight = this.target.barThickness;
		} else if(this.dirs[0] == 3 || this.dirs[0] == 1) {
			this.barWidth = this.target.barThickness;
			this.barHeight = dist >> 8;
		}
	}
	
	public final void setLaserState() {
		if(state != 0)
			return;
		
		int start = savedFrame;
		setFrame(start);
		this.facing = start;
		this.barWidth=0;
		this.barHeight = 0;
		this.barThickness = 0;
		
		// The emitter is its own target, so drawBar and castBeam read its colour and thickness
		// from itself.
		this.target = this;
		// 0x401 sets bit 1 and bit 0x400, so countNearby powers the laser on.
		this.flags |= 0x401;
	}

	public final void updateLaser() {
		if(state != 2)
			return;
		
		anim.stepFrame();
		
		// barThickness cycles through 1 to 5, so the beam width pulses.
		this.barThickness++;
		if(this.barThickness == 6) {
			this.barThickness = 1;
		}
		
		// The laser casts in the direction it faces; advance changes that facing.
		this.dirs[0] = (byte) this.facing;
		castBeam();
	}

	public final void setMirrorState() {
		if(state != 0)
			return;
		
		setFrame(savedFrame);
		// facing is read by castBeam to pick the reflected direction.
		this.facing = savedFrame;
		this.flags |= 1;
		this.barWidth = 0;
		this.barHeight = 0;
	}

	public final void idleWatch() {}

	public final void setLaserOutletState() {
		if(state != 0)
			return;

		// Bit 8 keeps it pass-through, but castBeam still hits it because the beam scan ignores
		// that bit.
		this.flags |= 8;
		this.setFrame(savedFrame);
	}

	public final void updateLaserOutlet() {
		this.anim.setSlots(this.countNearby(2));
	}
	
	public final void spawnBoom() {
		Actor actor = new Actor(30);
		actor.posX = posX;
		actor.posY = posY;
		// The position is copied before setState, since setFrame copies pos into last. The boom
		// goes at the head of the list.
		actor.setState((byte) 1);
		GameEngine.mapScreen.prependActor(actor);
	}

	public final void setBoomState() {
		flags |= 8;
		this.setFrame(0);		
	}
	
	/**
	 * Until its animation ends, it sets off bit-0x200 actors it overlaps and sets bit 0x10 on
	 * kinds 3 and 6. Then it takes itself out of the list.
	 */
	public final void updateBoom() {
		if(this.anim.stepFrame()) {
			this.unlink();
		} else {
			GameEngine.mapScreen.resetIterator();
			Actor curr;
			while((curr = GameEngine.mapScreen.nextActor()) != null) {
				if((curr.flags & 0x200) != 0 && curr.state != 2 && curr.overlapsUnit(this)) {
					curr.setState((byte) 2);
					continue;
				}
				
				if((curr.kind == 3 || curr.kind == 6) && overlapsUnit(curr))
					curr.flags |= 0x10;
			}
		}
	}
	
	public final void setBurstState() {
		this.flags |= 8;

		// Takes the missile's frame, then stretches the box four times along one axis: x when that
		// frame is 3, y otherwise.
		this.setFrame(this.target.frame);
		if(this.target.frame == 3)
			radiusX <<= 2;
		else
			radiusY <<= 2;
	}
	
	public final void updateBurst() {
		// updateMissile clears this target on impact, and the burst then removes itself.
		if(target == null) {
			unlink();
			return;
		}
		
		// The actor keeps 6 px outside the missile's edge, opposite the missile's facing. Facing 1
		// leaves the position unchanged.
		switch(this.target.facing) {
		case 0:
			this.posX = target.posX - target.radiusX - 1536;
			this.posY = target.posY;
			break;
		case 2:
			this.posX = target.posX + target.radiusX + 1536;
			this.posY = target.posY;
			break;
		case 3:
			this.posX = target.posX;
			this.posY = target.posY + target.radiusY + 1536;
			break;
		default:
			break;
		}
		
		// While following the missile, it sets off any bit-0x200 actor it overlaps.
		anim.stepFrame();
		
		GameEngine.mapScreen.resetIterator();
		Actor curr;
		while((curr = GameEngine.mapScreen.nextActor()) != null) {
			if((curr.flags & 0x200) != 0 && curr.state != 2 && curr.overlapsUnit(this)) {
				curr.setState((byte) 2);
			}
		}
	}

	public final void setCandleState() {
		if(this.state == 2) {
			// Lighting spawns a kind-35 flame 24 px above and keeps it in target for updateCandle
			// to carry.
			Actor actor = new Actor(35);
			actor.setState((byte) 1);
			actor.posX = this.posX;
			actor.posY = this.posY - (24 << 8);
			GameEngine.mapScreen.prependActor(actor);
			this.target = actor;
		} else {
			// 0xa00 sets bits 0x800 and 0x200: carried, and able to be lit.
			this.flags |= 0xa00;
			this.setFrame(0);
		}
	}
	
	public final void updateCandle() {
		if(state == 0)
			return;
		
		// Falls with gravity once out of state 0.
		setPendingMove(0, 0, true);
		findNearest();
		if(this.target != null) {
			// The flame is kept 24 px above this actor.
			this.target.posX = this.posX;
			this.target.posY = this.posY - (24 << 8);
		}
	}

	public final void setDynamiteState() {
		// Bit 0x200 lets flames, booms and beams light it.
		flags |= 0x200;
		setFrame(0);
	}
	
	public final void updateDynamite() {
		if(state != 2)
			return;
		
		// Explodes on the first tick in state 2. Bit 0x10 is set on itself.
		spawnBoom();
		flags |= 0x10;
	}
	
	public final void setFlameState() {
		// Bit 8 makes the flame pass-through. Its height is doubled after setFrame has set the
		// tile size.
		flags |= 8;
		setFrame(0);
		radiusY <<= 1;
	}
	
	public final void updateFlame() {
		anim.stepFrame();
		GameEngine.mapScreen.resetIterator();
		Actor curr;
		while((curr = GameEngine.mapScreen.nextActor()) != null) {
			// Lights every actor with bit 0x200 it touches.
			if((curr.flags & 0x200) != 0 && curr.state != 2) {
				if(curr.overlapsUnit(this)) {
					curr.setState((byte) 2);
				}
			}
		}
	}
	
	public final void setExplosivesState() {
		setFrame(0);
	}

	
	public final void updateExplosives() {
		if(state != 2)
			return;
		
		spawnBoom();
		flags |= 0x10;
	}

	public final void setFlashlightState() {
		// State 0 faces by saved frame. Entering state 2 steps the animation once.
		if(state == 0) {
			flipDirection();
			setFrame(savedFrame);
		} else if(state == 2)
			anim.stepFrame();
	}

	public final void updateFlashlight() {
		if(state != 2) {
			return;
		}
		GameEngine.mapScreen.resetIterator();
		Actor curr;
		while((curr = GameEngine.mapScreen.nextActor()) != null) {
			if(curr.kind == 39 || curr.kind == 22) {
				if(curr.state != 2) {
					// The light box is centred 22 px ahead with a 14 px half width, so it covers 8
					// to 36 px in front. The lit actor takes the light's facing before it is
					// triggered.
					if(curr.overlapsBox(this.posX + ((this.facing == 0) ? 11 * 512 : -11 * 512), this.posY, 7 * 512, this.radiusY)) {
						curr.facing = this.facing;
						curr.setState((byte) 2);
					}
				}
			}
		}
	
	}
	
	public final void setFlintState() {
		if(state == 0) {
			setFrame(0);		
		}
		else if(state == 2) {
			// Each strike shows the next frame and drops a flame 21 px above and 1 px to the
			// right.
			setFrame(frame + 1);
			Actor beam = new Actor(35);
			beam.posX = posX + 256;
			beam.posY = posY - (21 << 8);
			beam.setState((byte) 1);
			GameEngine.mapScreen.prependActor(beam);
		}
	}

	// plays the animation once and holds on its last frame
	public final void updateFlint() {
		if(state != 2)
			return;
		
		// Steps only while before the last frame, so the animation stops on its last frame.
		if(this.anim.frameIndex < this.anim.frameCount - 1)
			anim.stepFrame();
	}

	public final void setHotAirBalloonState() {
		if(this.state != 0)
			return;
		
		// Carried and able to be lit, and tethered by a string until cut.
		this.flags |= 0xa00;
		this.spawnLine();
		this.setFrame(0);
	}
	
	public final void updateHotAirBalloon() {
		if(state != 2 || target != null)
			return;
		
		// Rises with the same -76 per tick as a balloon, and sets off a kind-10 actor it bumps.
		setPendingMove(0, -307, true);
		Actor item;
		if((item = findNearest()) != null) {
			if((item.state != 2) && (item.kind == 10))
				item.setState((byte) 2);
		}
	}
	
	public final void setMagnifierState() {
		setFrame(0);
	}
	
	public final void updateMagnifier() {
		if(this.state != 2)
			return;
		
		// Cleared each tick, so draw's cone appears only on a tick when something was just lit.
		this.target = null;
		GameEngine.mapScreen.resetIterator();
		Actor curra;
		while((curra = GameEngine.mapScreen.nextActor()) != null) {
			if((curra.flags & 0x200) != 0 && curra.state != 2) {
				// Lights through a 24 px square centred 12 px ahead toward its facing and half its
				// height up.
				if(curra.overlapsBox(this.posX + ((this.facing == 0 ? 6 << 9 : -6 << 9)), 
						this.posY - (this.radiusY >> 1), 
						6 << 9, 6 << 9)) {
					curra.setState((byte) 2);
					this.target = curra;					
				}
			}
		}
	}
	
	public final void setMissileState() {
		Actor actr;
		switch(state) {
		case 0:
			this.flags |= 1;
			this.facing = savedFrame;
			// Saved frames 0, 1 and 2 map to facings 0, 2 and 3, the inverse of what advance uses
			// for kind 40.
			if(facing > 0)
				this.facing++;
			
			actr  = new Actor(43);
			actr.target = this;
			this.target = actr;
			
			// The missile's frame and radius are set before the wick's set-up, because
			// setWickState copies target.frame.
			this.setFrame(savedFrame);
			actr.setState((byte) 0);
			
			// The wick sits 9 px beyond the missile's edge, behind its direction of flight.
			switch(this.facing) {
			case 0:
				actr.posX = (this.posX - this.radiusX) - (9 << 8);
				actr.posY = this.posY;
				break;
			case 2:
				actr.posX = (this.posX + this.radiusX) + (9 << 8);
				actr.posY = this.posY;
				break;
			case 3:
				actr.posX = this.posX;
				actr.posY = this.posY + this.radiusY + (9 << 8);
				break;
			default: break;
			}
			
			GameEngine.mapScreen.prependActor(actr);
		break;
		// When launched, a burst replaces the wick as target, and the wick is gone by then.
		case 2:
			actr = new Actor(31);
			actr.target = this;
			this.target = actr;
			actr.setState((byte) 0);
			GameEngine.mapScreen.appendActor(actr);
		break;
		default: break;
		}
	}
	
	public final void updateMissile() {
		if(this.state != 2)
			return;
		
		int x = 0, y = 0;
		// Speeds up each tick with no gravity: 76 sideways, or 307 upward for facing 3.
		switch(this.facing) {
		case 2:
			x = -76;
			break;
		case 0:
			x = 76;
			break;
		case 3:
			y = -307;
			break;
		default:
			break;
		}
		
		this.setPendingMove(x, y, false);
		Actor curra;
		if((curra = this.findNearest()) != null) {
			if((curra.flags & 8) == 0) {
				// Only a solid hit detonates it. It cuts the burst loose, spawns a boom and sets
				// bit 0x10.
				this.target.target = null;
				this.spawnBoom();
				this.flags |= 0x10;
			}
		}
	}
	
	public final void setNitroState() {
		this.setFrame(0);
	}
	
	public final void updateNitro() {
		if(this.state != 1)
			return;
		
		// Falls and explodes on its first solid contact.
		this.setPendingMove(0, 0, true);
		if(this.findNearest() != null) {
			this.spawnBoom();
			this.flags |= 0x10;
		}
	}
	
	public final void setRemoteState() {
		if(state == 0) 
			this.setFrame(0);
		else if(this.state == 2) {
			// Sets off its target, which must already be set.
			this.anim.stepFrame();
			this.target.setState((byte) 2);
		}
	}
	
	public final void idleBlink() {}
	
	public final void setWickState() {
		// Can be lit but is pass-through, and it shows the missile's orientation.
		this.flags |= 0x200;
		this.flags |= 8;
		
		this.setFrame(this.target.frame);
	}
	
	public final void updateWick() {
		if(this.state != 2) 
			return;
		
		// Burns through its animation, then launches the missile and leaves the list.
		if(this.anim.stepFrame()) {
			this.target.setState((byte) 2);
			this.unlink();
		}
	}
	
	public final void setConveyorState() {
		if(this.state != 0)
			return;
		// Bit 2 makes advance use the 0 and 3 toggle.
		this.target = null;
		this.flags |= 2;
		this.setFrame(this.savedFrame);
	}
	
	public final void updateConveyor() {
		// Until running, it looks each tick for a kind 45 or 46 within a 72 px half-size box. It
		// keeps the first as the belt's far end and copies its facing once that actor is in state
		// 2.
		if(this.state != 2) {
			this.target = null;
			GameEngine.mapScreen.resetIterator();
			Actor curra;
			while(this.target == null && (curra = GameEngine.mapScreen.nextActor()) != null) {
				if((curra.kind == 45 || curra.kind == 46) && curra.overlapsBox(
						this.posX, this.posY, 36 << 9, 36 << 9)) {
					this.target = curra;
					if(curra.state == 2) {
						this.facing = curra.facing;
						this.setState((byte) 2);
					}
				}
			}
		} else {
			// Facing 0 mirrors the sprite so the belt art runs toward +x.
			if(this.facing == 0)
				this.anim.mirrored = true;
			else
				this.anim.mirrored = false;
			anim.stepFrame();
			GameEngine.mapScreen.resetIterator();
			Actor curra;
			while((curra = GameEngine.mapScreen.nextActor()) != null) {
				// Moves actors with bit 0x800 resting on it about 1.2 px per tick, checked in a
				// box 1 px up, when the space ahead is free.
				if((curra.flags & 0x800) != 0 && curra.overlapsBox(this.posX, this.posY - (1 << 8), this.radiusX, this.radiusY)) {
					boolean right = this.facing == 0;
					if(curra.canPassSide(right, 19 << 4))
						curra.posX += right ? 19 << 4 : -(19 << 4);
				}
			}
		}
	}
	
	public final void startSpin() {
		if(this.state == 0) {
			// Powered through countNearby. State 2 moves to the running frames, two ahead.
			this.flags |= 0x400;
			this.flipDirection();
			this.setFrame(savedFrame);
		} else if(state == 2)
			this.setFrame(frame + 2);
	}
	
	public final void idleWhileAnim() {
		if(state != 2)
			return;
		
		anim.stepFrame();
	}
	
	public final void prepare() {
		// Runs for every state, so the frame and facing reset whenever its state changes.
		this.flipDirection();
		this.setFrame(this.savedFrame);
	}
	
	public final void idleTwo() {
		if(this.state != 2)
			return;
		
		this.anim.stepFrame();
	}
	
	public final void setStringState() {
		if(this.state == 0) {
			// Bit 8 makes the string pass-through.
			flags |= 8;
		} else if(this.state == 2) {
			// Cutting it frees the tethered actor, whose update then starts moving it.
			target.target = null;
			unlink();
		}
	}
	
	public final void idleNone() {}
	
	public final void idleLurk() {}
	
	// follows the owner's 0x40 flag: hidden while it is set
	public final void syncIgnore() {
		// Reads the owner through target, which every kind-99 actor in this class gets when it is
		// created.
		if((target.flags & 0x40) != 0)
			this.flags |= 8;
		else
			this.flags &= ~8;
	}
}
