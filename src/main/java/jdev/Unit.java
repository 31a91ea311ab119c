package jdev;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

public class Unit
{
	/**
	 * Default script data used when the unit has no custom tile.
	 */
	static int[] defaultScript = {424673700,689963808,-1991245420};

	/**
	 * Unit direction offset lookup table.
	 */
	static byte[][] dirOffsets = {{0,1},{1,0},{0,-1},{-1,0}};

	/**
	 * Number of item ids of each item type, in id order.
	 */
	static byte[] itemsPerType = {7,4,2,1};
	
	/**
	 * Default base stats per unit type (row 0 is not used).
	 */ 
	static byte[][] baseStats =
	{
		{ 10,10,10,10},
		{ 16,16,18,16},
		{ 32,28,26,20},
		{ 42,48,30,36}
	};

	/**
	 * Attack hitbox offsets per facing; the last entry is used by non-player units.
	 */
	static byte[][] attackOffsets = 
	{
	  {-7,-2,7,14},{6,-7,20,6},{-5,-22,8,-8},
	  {-20,-7,-6,6},{-10,-8,10,8}
	};

	protected SoundGameCore game;
	protected short[] values;        //screen position (0-1), timer (2), stats (3-8)
	protected byte[] state;          //grid position (0-1), start cell (2-3), wait counter (4), level (5),
	                                 //base stats (6-9), currentFrame(10), animation(11), custom tile(12), direction(13),
	                                 //action(14), turn delay(15), poison counter(16), hurt flash(17), selectedAbility(18)
	protected int frames[][];        //optional, defaults to collision only
	protected int[] altFrames;       //alternate animation, used while casting
	protected boolean visible;       //cached visibility
	protected int flags;             //frame period (0-3), type (4-9), step size (10-15),
	                                 //width (16-23), height (24-31)
	protected byte popValue = 0;     //used to display damage numbers over sprites
	protected byte popTimer = 0;     //countdown to remove display

	/**
	 * Constructor.  Initializes values.
	 */
	public Unit(SoundGameCore thegame, int statCount, int stateCount)
	{
		game = thegame;
		// Non-positive counts fall back to 9 and 19, the sizes that the fixed indices used in this
		// class (values up to 8, state up to 18) require.
		if( statCount<=0 ) { statCount = 9; }
		if( stateCount<=0 ) { stateCount = 19; }

		values = new short[statCount];
		state = new byte[stateCount];
		// An animation of -1 marks the unit as exited: isFinished reports true and paint draws
		// nothing.
		state[11] = -1;
		state[15] = 0;
	}

	/**
	 * Checks if this object can be removed from the map.
	 */
	boolean isFinished(boolean check_health)
	{
		if( state[11]<0 ) { return true; }     //exit state
		if( state[14]==4) { return true; }     //death action
		// The type sits in flags bits 4-9; types 6 and above never take part in combat.
		if( check_health && ((flags>>4)&0x3F)>=6 ) { return true; }
			//non-combat object type

		return false;
	}

	/**
	 * Retrieves the level this unit casts a spell at: its own level.
	 */
	int getSpellLevel(int spell)
	{
		return state[5];
	}

	/**
	 * Computes if this object intersects with the current hitbox.
	 */
	boolean collides(short[] hitbox, int x, int y)
	{
		// Width and height are half extents, because the box spans the centre plus or minus each.
		int wid = (flags>>16) & 0xFF, hi = (flags>>24) & 0xFF;

		// Objects without frames use a fixed half size of 12, one 24-pixel tile, and skip the
		// finished check.
		if( frames==null ) { wid = hi = 12; }
		else if( isFinished(false) ) { return false; }

		return GameCanvas.intersectRect(hitbox,new short[]{
							(short)(values[0]-wid),(short)(values[1]-hi),
							(short)(values[0]+wid),(short)(values[1]+hi)});
	}

	/**
	 * Sets the current animation.
	 */
	void setAction(int tFacing, int action)
	{
		// Any facing above 3 picks a random direction.
		if( tFacing>3 ) { tFacing = game.randomInt(4); }

		state[13] = (byte)tFacing;
		state[14] = (byte)action;
		altFrames = null;

		if( frames==null ) { state[11] = -1; }
		else
		{
			switch( (flags>>4) & 0x3F )
			{
			// Type 0 has four facings per action, for example move (1) facing left (3) gives
			// animation 7.
			case 0: state[11]=(byte)(state[14]*4+state[13]); break;
			case 1:
			case 2:
			// Types 1 to 3 have one animation per action, whatever the facing.
			case 3: state[11]=state[14]; break;
			default: state[11] = 0;
			}

			state[10] = 0;
		}
	}

	/**
	 * Assigns stats for this unit.
	 */
	void setStats(int level, int variance, int defaultLevel,
	              boolean magical, boolean full)
	{
		//set level
		state[5] = (byte)level;
		// A non-positive level is rolled from the default; variance is raised to at least 1 before
		// it is added, so with variance 0 the level is defaultLevel+1.
		if( state[5]<=0 )
		{
			state[5] = (byte)defaultLevel;
			if( variance!=0 ) { state[5] += game.randomInt(4)-1; }
			if( variance<1 ) { variance = 1; }
			state[5] += variance;
		}
		state[16] = state[17] = 0;

		int mult = magical ? 3 : 2;
		popValue = 0;

		// Example, type 1 at level 8, not magical: (16*2+8)*(8/8+4)/5 = 40.
		values[3] = (short)((state[6]*mult+8)*((state[5]>>3)+4)/5);     //attack
		// Same unit: (16*2+2)*(1+6)/10 = 23 after integer division.
		values[4] = (short)((state[7]*mult+2)*((state[5]>>3)+6)/10);    //defense
		// Same unit with base health 16: (16*4+8)*2 = 144.
		values[7] = (short)((state[8]*(2+mult)+state[5])*2);            //max health
		// Same unit with base magic 18: 18*3+8 = 62.
		values[8] = (short)(state[9]*(1+mult)+state[5]);                //max magic

		// A full refill sets current health and magic to their maximums and clears the wait
		// counter.
		if( full ) { values[5]=values[7]; values[6]=values[8]; state[4]=0; visible=false; }
	}

	/**
	 * Sets animation set and base values.
	 */
	void setFrames(int tx, int ty, int[][] newFrames, int newFlags,
	               int customTile, byte[] values)//values can be null
	{
		// Current cell and start cell both begin at the given tile.
		state[0] = state[2] = (byte)tx; state[1] = state[3] = (byte)ty;
		visible = false; altFrames = null;
		// this.values is needed here, because the parameter of the same name hides the field.
		game.cellToScreen(state[2],state[3],this.values);

		state[12] = (byte)customTile;
		state[11] = -1;

		if( newFrames!=null )
		{
			flags = newFlags;
			frames = newFrames;
			int type = (flags>>4) & 0x3F;

			// Row 0 and types past the table leave the base stats as they were.
			if( type<baseStats.length && type>0 )
			{
				//load the default base stats for this unit type
				state[6] = baseStats[type][0];   //attack
				state[7] = baseStats[type][1];   //defense
				state[9] = baseStats[type][2];   //magic
				state[8] = baseStats[type][3];   //health
				state[15] = 2;                     //turn delay
			}

			//type 7 starts animating right away
			if( type==7 ) { state[11]=0; }
		}

		this.values[2] = 0;  //no timer
		state[4] = 0;
	}

	/**
	 * Refreshes cached visibility.
	 */
	boolean updateVisibility()
	{
		//optimize -- set dirty only when visibility changes
		boolean v = state[11]>=0 || frames==null;
		if( v )
		{
			// Frameless objects count as visible one cell outside the view; the upper bounds are
			// exclusive.
			int padding = frames==null ? 1 : 0;
			v = state[0]>=game.view[2]-padding && state[0]<game.view[4]+padding &&
			    state[1]>=game.view[3]-padding && state[1]<game.view[5]+padding;
		}
		
		// The dirty bit is raised only when visibility flips, not on every call.
		if( visible!=v ) { game.dirty |= 0x04; visible = v; }

		return v;
	}

	/**
	 * Retrieves the last frame in the animation (used to
	 * draw selections).
	 */
	int[] getLastFrame()
	{
		if( frames==null ) { return null; }
		return frames[frames.length-1];
	}

	/**
	 * Draws this object when in view.
	 */
	void paint(Graphics g, short[] viewport)
	{
		if( state[11]<0 ) { return; }

		//blink while hurt
		if( (state[17]%3)==1 ) { return; }

		//draw unit
		int x = values[0]+game.view[6], y = values[1]+game.view[7];
		// The frame index is clamped because state[10] may run up to a longer overlay's length.
		game.owner.drawFrameList(g,frames[state[11]],x,y,Math.min(state[10],frames[state[11]].length-1),-1,viewport);

		//draw damage popup
		if( popValue!=0 )
		{
			// Only positive values need a sign added; negatives already print their minus.
			String txt = String.valueOf(popValue>0 ? "+" : "")+ String.valueOf(popValue);
			// Text is centred at about 3 pixels per character and rises as popTimer counts down.
			game.owner.drawDigits(g, x-txt.length()*3, y-24+popTimer, txt, false,viewport);
		}
	}

	/**
	 * Draws the overlay frames used during certain events
	 * such as casting.
	 */
	void paintOverlay(Graphics g, short[] viewport)
	{
		if( altFrames!=null )
		{
			game.owner.drawFrameList(g,altFrames,values[0]+game.view[6],values[1]+game.view[7],Math.min(state[10],altFrames.length-1),-1,viewport);
		}
	}
	
	/**
	 * Hook called after each update while idle or moving;
	 * does nothing by default.
	 */
	void onInput(int key, boolean cycleEnded)
	{
	}

	/**
	 * Called when the death animation ends: hides this unit
	 * and hands its level-based rewards to the player.
	 */
	void finishDeath()
	{
		state[11] = -1;

		//number of reward items depends on the level
		byte t = state[5];
		// Example: level 37 gives 37%16 = 5, so 5/5+1 = 2 items; the count is always 1 to 4.
		int count = (t%16)/5+1;

		//the item type depends on the magnitude
		t /= 16;
		// The magnitude is capped at itemsPerType.length-3, which is 1, so t is 0 or 1 for
		// non-negative levels.
		if( t>itemsPerType.length-3 ) { t = (byte)(itemsPerType.length-3); }

		// For t=1, off is 7 and max is 4*10-4 = 36; for t=0, off is 0 and max is 66.
		int off = 0, max = itemsPerType[t]*10-4;
		for( int k=0; k<t; k++ )
		{
			off += itemsPerType[k];
		}

		//give a series of items of that type
		for( int k=0; k<count; k++ )
		{
			//pick an item id of that type
			int id = off+game.randomInt(max)/10;

			//add it to the player's items
			game.player.trySlot(id+1,1,true);
		}

		//experience grows with the level
		byte experience = 1;
		// experience is 1 plus the floor of log2(level); level 8 gives 4.
		for( byte n=state[5]; n>1; n>>=1 ) { experience++; }
		game.player.addExperience(experience);
	}

	/**
	 * Reads the serializable state.
	 */
	void load(DataInputStream stream)
		throws Exception
	{
		// The read order must mirror save(): values first, then the state bytes into the existing
		// array.
		values = (short[])game.owner.readArray(stream, 0, 2);
		stream.read(state);
	}

	/**
	 * Writes the serializable state.
	 */
	void save(DataOutputStream stream)
		throws Exception
	{
		game.owner.writeArray(stream, values, 2);
		stream.write(state);
	}

	/**
	 * Default AI behavior.  Computes the current ideal
	 * directional preference.
	 */
	void chooseDirection(byte[] dirPref)
	{
		// dirPref is filled as: toward on the longer axis, toward on the other axis, away on the
		// other axis, away on the longer axis. Direction codes follow dirOffsets (0 +y, 1 +x, 2
		// -y, 3 -x). Ties go horizontal.
		int diff0 = game.player.values[0]-values[0];
		int diff1 = game.player.values[1]-values[1];

		//always target the player

		//pick the direction and the orthogonal variation based on the direction we move towards
		if( Math.abs(diff1)>Math.abs(diff0) )
		{
			//move vertically because we're farther away
			if( diff1>0 ) { dirPref[0] = 0; dirPref[3] = 2; }//face,ortho
			else { dirPref[0] = 2; dirPref[3] = 0; }

			//also move horizontally towards
			if( diff0>0 ) { dirPref[1] = 1; dirPref[2] = 3; }
			else { dirPref[1] = 3; dirPref[2] = 1; }
		}
		else
		{
			//move horizontally because we're farther away
			if( diff0>0 ) { dirPref[0] = 1; dirPref[3] = 3; }//face,ortho
			else { dirPref[0] = 3; dirPref[3] = 1; }

			//also move vertically towards
			if( diff1>0 ) { dirPref[1] = 0; dirPref[2] = 2; }
			else { dirPref[1] = 2; dirPref[2] = 0; }
		}
	}

	/**
	 * Recovers health and stamina over time.
	 */
	void recover(boolean full)
	{
		// Computed before the increment so the display refreshes only if something was below its
		// maximum, or on a full refresh.
		boolean d = full | (values[5]<values[7] || values[6]<values[8]);

		values[5]++; 
		values[6]++;

		if( values[5] > values[7] ) { values[5] = values[7]; }
		if( values[6] > values[8] ) { values[6] = values[8]; }

		if( d ) { game.dirty |= 0x04; }
	}

	/**
	 * Returns one of the base stats for this unit.
	 * Used in calculations.
	 */
	int getStat(int base)
	{
		// The index is offset by 3 into values: 0 is attack, 1 is defense, 4 is max health.
		return values[base+3];
	}

	/**
	 * Applies damage to this object, reduced by the given
	 * defending stat.  Displays a damage popup when needed.
	 */
	void takeDamage(int amount, int stat, boolean showPop)
	{
		int type = (flags>>4) & 0x3F;

		//no health pool
		if( getStat(4)<0 ) { return; }

		//reduce damage by the defending stat, keeping a minimum of 1
		if( stat>0 )
		{
			// Every full 5 points of stat cut damage by 10%. For example, stat 12 with amount 100
			// gives 90, then 81, then 81*48/50 = 77.
			while( stat>5 )
			{
				amount = amount*45/50; stat -= 5;
			}
			
			if( stat>0 ) { amount = amount*(50-stat)/50; }
			// The minimum of 1 applies only when a defending stat is given.
			if( amount<1 ) { amount = 1; }
			if( showPop ) { popValue = (byte)-amount; popTimer = 8; }
		}
		
		values[5] -= amount;
		state[17] = 2;//hurt flash
		if( values[5]<=0 )
		{
			// The death script runs while health may still be negative, before it is clamped and
			// the death action starts.
			update(2,0);//notify death
			values[5] = 0;
			state[17] = 0;//hurt flash
			game.playSound( type==0?2:1 );//death sound
			// Action 4 makes isFinished true, which removes the unit from combat checks.
			setAction(state[13],4);//death effect
		}

		game.dirty |= 0x04;
	}

	/**
	 * Determines if the given unit is within the given casting
	 * or attack location.
	 * 
	 * @param target the unit we are checking (could be the player)
	 * @param mode 1:Axial2, 2:Horiz2, 4:Square, 5:Diamond
	 * @param range the number of tiles (not including the adjacent tiles to the player)
	 */
	boolean canReach(Unit target, int mode, int range)
	{
		//check if the unit is within the area
		int diff0 = target.values[0]-values[0];
		int diff1 = target.values[1]-values[1];
		byte facing = state[13];
		int extra = 12;//half a tile, adjacent tiles always count
		// Tiles are 24 pixels. Range 2 reaches 48+12 = 60 pixels along the beam.
		int off = range*24;//range in pixels

		switch( mode )
		{
			//adjacent, axial beam
			case 1: {
				switch( facing )
				{
				case 0://vertical
					if( Math.abs(diff0)>extra ) { return false; }
					if( diff1<0 || diff1>off+extra ) { return false; }
					break;
				case 1://horizontal
					if( Math.abs(diff1)>extra ) { return false; }
					if( diff0<0 || diff0>off+extra ) { return false; }
					break;
				case 2://vertical
					if( Math.abs(diff0)>extra ) { return false; }
					if( diff1>0 || diff1<-off-extra ) { return false; }
					break;
				case 3://horizontal
					if( Math.abs(diff1)>extra ) { return false; }
					if( diff0>0 || diff0<-off-extra ) { return false; }
					break;
				}
			} break;

			//full line when facing vertically, leftward beam when facing horizontally
			case 2: {
				switch( facing )
				{
				case 0://vertical
					if( Math.abs(diff0)>extra ) { return false; }
					if( Math.abs(diff1)>off+extra ) { return false; }
					break;
				case 1://horizontal
					if( Math.abs(diff1)>extra ) { return false; }
					if( diff0>0 || diff0<-off-extra ) { return false; }
					break;
				case 2://vertical
					if( Math.abs(diff0)>extra ) { return false; }
					if( Math.abs(diff1)>off+extra ) { return false; }
					break;
				case 3://horizontal
					if( Math.abs(diff1)>extra ) { return false; }
					if( diff0>0 || diff0<-off-extra ) { return false; }
					break;
				}
			} break;

			//diamond in any direction (Manhattan distance)
			case 5:
				if( Math.abs(diff0)+Math.abs(diff1)>off+extra )
				{ return false; }
				break;

			//cross within a square
			case 4:
				// The target must be within half a tile of one axis, which makes a cross and not a
				// full square.
				if( Math.abs(diff0)>extra && Math.abs(diff1)>extra )
				{ return false; }
				if( Math.abs(diff0)>off+extra || Math.abs(diff1)>off+extra )
				{ return false; }
				break;

			default: return false;
		}

		return true;
	}
	
	/**
	 * Common AI for attack and movement.
	 */
	private void stepAI(int type)
	{
		if( frames==null ) { return; }
		switch( type )
		{
		case 0:
			setAction(state[13],0);
			break;
		case 3:case 4:case 1:case 2:case 5:
			// Units out of view or flashing from a hit idle, and wait two turns before acting.
			if( !visible || state[17]>0 )
			{
				setAction(state[13],0);
				state[15] = 2;//wait a few turns once back in view
				break;
			}
			
			if( state[15]>0 ) { state[15]--; break; }
			
			//try casting at the player
			if( popValue==0 )
			{
				int level = getSpellLevel(0);
				int ap = game.computeStat(0, level, 3);//AP
				//random delay before trying to cast
				if( popTimer>0 ) { popTimer--; }
				else
				{
					// popTimer doubles as the cast delay: level 20 waits 28 ticks, level 16 or
					// less waits 32. Casting is tried only while no popup shows.
					popTimer = (byte)(48-Math.max(level,16));
					// Casting needs 10 magic to spare beyond its cost.
					if( ap+10<=values[6] &&
					    canReach(game.player, game.computeStat(0, level, 2),
						                      game.computeStat(0, level, 1) ))
					{
						values[6] -= ap;
						game.dirty |= 0x04;//refresh display stats
						game.playSound(1);//cast sound
						setAction(state[13],5);//begin casting ability 0
						state[18] = 0;
						// frames[6] is the cast overlay, so casting types need at least seven
						// animations.
						altFrames = frames[6];
						return;
					}
				}
			}
			//determine directions to follow
			int x, y;
			byte[] dirPref = new byte[]{0,0,0,0};
			chooseDirection(dirPref);

			// Takes the first direction not blocked by a visible non-player unit; if every
			// direction is blocked, the action stays unchanged.
			for( int k=0; k<dirPref.length; k++ )
			{
				x = values[0]+dirOffsets[dirPref[k]][0];
				y = values[1]+dirOffsets[dirPref[k]][1];
				Unit cursor=game.findTarget(x,y,(flags>>16)&0xFF,(flags>>24)&0xFF,this,false);
				if( cursor!=null && cursor!=game.player && cursor.state[11]>=0 )
				{ continue; }//target space is occupied
				//move in the first free direction
				setAction(dirPref[k],1); break;
			}
		}
	}

	/**
	 * Returns the side this unit fights on: 1 for
	 * types 1 to 5, 0 otherwise.
	 */
	int getSide()
	{
		int type = (flags>>4) & 0x3F;
		return type>0 && type<6 ? 1 : 0;
	}

	/**
	 * Runs a script event, or animates and directs the unit.
	 * 
	 * @param event event passed to the unit's script (2 on death, 4 when bumped by the player,
	 *                   8 when the timer ends), or negative to advance animation and AI
	 * 
	 * @return the event's result; true when the player's move ran into a handled object
	 */
	boolean update(int event, int key)
	{
		int type = (flags>>4) & 0x3F;

		//react
		if( event>=0 )
		{
			//the player reacts through its own code
			if( type<=0 && frames!=null ) { return false; }

			//select the proper script initiator based on the unit desc
			if( state[12]>0 )
			{
				// The custom tile index selects both the script and the name used.
				return game.runScript(game.scripts[state[12]], event,
				                      game.cellState(-1, state[12], 0, false),
                                      game.cellState(-1, 0, 0, false),
									  game.scriptTexts[state[12]], this);
			}

			//normal default effect
			return game.runScript(defaultScript, event,1,
			                      game.cellState(-1, 0, 0, false),
    							  game.scriptTexts[0], this);
		}

		boolean endAction = false;
		boolean endAnimation = false, midAnimation = false;

		//advance animation
		if( state[11]>=0 )
		{
			// A period of 0 or 1 advances every tick.
			int period = flags&0xF;//frame period

			//hurt flash
			if( state[17]>0 ) { state[17]--; game.dirty |= 1; }
			
			if( period<2 || game.counters[0]%period==0 )
			{
				if( popTimer>0 ) { popTimer--; }
				else { popValue = 0; }

				int len = frames[state[11]].length;
				// The longer of base and overlay sets the cycle, so the overlay plays in full.
				if( altFrames!=null && len<altFrames.length )
				{ len = altFrames.length; }

				if( state[10]+1<len )
				{
					state[10]++;
					// The effect lands at two thirds, for example frame 6 of a 9-frame overlay.
					if( altFrames!=null && state[10]==altFrames.length*2/3 ) { midAnimation=true; }
				}
				else { state[10] = 0; endAnimation = true; }
				game.dirty |= 1;
				endAction = true;
			}
		}

		//poison ticks
		if( state[16]>0 && endAction )
		{
			state[16]--;
			// Poison hits for 3 when the counter reaches 7, 4, 1 and so on. Stat 0 skips the
			// reduction.
			if( state[16]%3==1 ) { takeDamage(3, 0, true); }
		}

		//handle movement and passive regeneration
		switch( state[14] )
		{
			//******idle************
			case 0:  //***************
				if( state[4]>0 ) { state[4]--; }
				
				//regenerate and think at the end of each cycle
				if( endAnimation )
				{
					recover(false);

					// A pending wait counter puts the unit into the stunned action instead of
					// thinking.
					if( state[4]>0 ) { setAction(state[13],3); }
					else { stepAI(type); }//soft AI
				}
				break;

			//******move************
			case 1: //***************
				if( frames!=null )
				{
					//step in the facing direction
					int v = (flags>>10) & 0x3F;//step size
					// Step size comes from flags bits 10-15.
					short x = (short)(values[0]+dirOffsets[state[13]][0]*v);
					short y = (short)(values[1]+dirOffsets[state[13]][1]*v);

					Unit cursor = game.findTarget(x,y,(flags>>16) & 0xFF,
					                              (flags>>24) & 0xFF,this,type==0);

					if( cursor!=null && cursor!=this )
					{
						if( type==0 )
						{
							//bump the object; stop if it handled the move
							if( cursor.frames==null ) { return true; }
							// Only the player bumps objects; a true result stops the move.
							if( cursor.update(4,0) ) { return true; }
						}
						//AI units attack whatever blocks them
						else
						{
							byte[] dirPref = new byte[]{0,0,0,0};
							chooseDirection(dirPref);
							// An AI unit turns toward the player and attacks.
							setAction(dirPref[0], 2);
						}

						//objects without frames don't block
						if( cursor.frames==null ) { cursor = null; }
					}

					//null cursor keeps moving
					if( cursor==null )
					{
						values[0] = x;
						values[1] = y;

						short[] center = game.screenToCell(values[0],values[1],null);
						state[0] = (byte)center[0]; state[1] = (byte)center[1];

						//scroll map only on player
						if( type==0 ) { game.scrollTo(values[0],values[1],false,false); }

						game.dirty |= 0x02;//unit was moved
					}
				}

				if( endAnimation )
				{
					//AI units choose their next step
					if( type!=0 )
					{
						stepAI(type);  //soft AI
					}
				}
				break;

			//******attack**********
			case 2:  //***************
				if( !endAnimation ) { break; }

				{
					//damage every enemy inside the attack hitbox
					byte[] offsets = type==0 ? attackOffsets[state[13]] : attackOffsets[4];
					// The player uses a hitbox that depends on facing; other units use one fixed
					// box around themselves.
					short[] hitbox = {(short)(values[0]+offsets[0]),(short)(values[1]+offsets[1]),
					                  (short)(values[0]+offsets[2]),(short)(values[1]+offsets[3])};
					int power = getStat(0);
					for( int i=0; i<game.sprites.size(); i++ )
					{
						Unit other = (Unit)(game.sprites.elementAt(i));
						// Only units on opposite sides (0 against 1) are hit.
						if( !other.isFinished(true) && getSide()!=other.getSide() && other.collides(hitbox,state[0],state[1]) )
						{ other.takeDamage(power,other.getStat(1),false); }
					}
					stepAI(type);//soft AI
				}
				break;

			//******death************
			case 4: if( endAnimation )
			{
				finishDeath();
			}
			break;

			//******stunned***********
			case 3: //***************
				if( state[4]>0 ) { state[4]--; }
				else { setAction(state[13],0); }//resume idling once the wait ends
				break;
			
			//******cast*************
			case 5: //***************
				if( midAnimation )
				{
					//use current ability specs
					int level = getSpellLevel(state[18]);
					int mode = game.computeStat(state[18],level,2);
					int area = game.computeStat(state[18],level,1);
					int power= game.computeStat(state[18],level,4);
					int effect=game.computeStat(state[18],level,0);

					//healing also restores the caster
					if( effect==1 )
					{
						int spent = power;
						// Healing is capped so health never exceeds its maximum.
						if( values[5]+power>values[7] ) { spent = values[7]-values[5]; }
						values[5]+=spent; game.dirty|=0x04;//refresh display stats
					}

					//apply the effect to every unit in range
					for( int i=0; i<game.sprites.size(); i++ )
					{
						Unit other = (Unit)(game.sprites.elementAt(i));
						if( other.isFinished(true) ) { continue; }//skip finished units
						if( other==this ) { continue; }//no area effect on self
						if( !canReach(other,mode,area) ) { continue; }

						int spent;
						switch( effect )
						{
						case 0://damage enemies
							if( other.getSide()==getSide() ) { continue; }
							other.takeDamage(power,other.state[9],true);
							break;
						case 1://heal allies
							if( other.getSide()!=getSide() ) { continue; }

							game.dirty |= 0x04;//refresh display stats

							spent = power;
							if( other.values[5]+power>other.values[7] ) { spent = other.values[7]-other.values[5]; }
							other.values[5] += spent; other.popValue = (byte)spent; other.popTimer = 8;
							break;
						case 2://poison counter
							if( other.getSide()==getSide() ) { continue; }
							if( power>120 ) { power=120; }
							other.state[16] = (byte)power;
							break;
						case 3://wait counter
							if( other.getSide()==getSide() ) { continue; }
							if( power>120 ) { power=120; }
							other.state[4] = (byte)power;
							other.setAction(other.state[13],3);//disallow movement
							break;
						case 4://drain magic
							if( other.getSide()==getSide() ) { continue; }

							spent = power;
							if( spent>other.values[6] ) { spent = other.values[6]; }
							other.values[6] -= spent; values[6] += spent;
							if( values[6]>values[8] ) { values[6] = values[8]; }

							game.dirty |= 0x04;//refresh display stats
							other.popTimer = 8; other.popValue = (byte)-spent;	//damage number display
							break;
						}
					}
				}

				if( endAnimation ) { stepAI(type); }//soft AI
				break;

			default:
				break;
		}

		//react to input
		if( state[14]<2 ) { onInput(key, endAction); }

		//optional timer
		if( values[2]>0 )
		{
			// The timer counts down each tick and fires event 8 at zero, returning that event's
			// result.
			values[2]--;
			if( values[2]<=0 )
			{
				//run the timer event
				return update( 8, 0 );
			}
		}
		
		return false;
	}
}
