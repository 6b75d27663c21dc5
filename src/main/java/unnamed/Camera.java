package unnamed;

public final class Camera{
	public static int cameraX=120;
	public static int cameraY=160;

	public static int targetX;
	public static int targetY;

	public static short[] bounds=new short[4];
	public static short[] limits=new short[4];

	public static boolean boundsEnabled;

	public static Actor target;
	/**
	 * Clamps the view's top-left corner to the zone limits and the map, then moves the target
	 * toward it either directly or smoothly.
	 */
	public static final void updateCamera(boolean smooth){
		int
			viewLeft=cameraX-120,
			viewTop=cameraY-160,
			previousTargetX=targetX;
		if(boundsEnabled){
			// The chain phase decides which axes are held by the zone limits; phase 4 and phase 0
			// limit both axes.
			if(EnemyAi.chainPhase==0||EnemyAi.chainPhase==2||EnemyAi.chainPhase==4){
				if(viewLeft<limits[0]) viewLeft=limits[0];
				// The extra -1 keeps the left edge strictly below the limit, so the view never
				// touches the last pixel column.
				if(viewLeft>=limits[2]-240) viewLeft=limits[2]-240- 1;
			}
			if(EnemyAi.chainPhase==0||EnemyAi.chainPhase==3||EnemyAi.chainPhase==4){
				if(viewTop<limits[1]) viewTop=limits[1];
				if(viewTop>=limits[3]-320) viewTop=limits[3]-320- 1;
			}
			if(viewLeft<0)viewLeft=0;
			if(viewLeft>=TileRenderer.map.pixelWidth-240)viewLeft=TileRenderer.map.pixelWidth-240- 1;
			if(viewTop<0)viewTop=0;
			if(viewTop>=TileRenderer.map.pixelHeight-320)viewTop=TileRenderer.map.pixelHeight-320- 1;
		}
		else {
			if(viewLeft<0)viewLeft=0;
			if(viewLeft>=TileRenderer.map.pixelWidth-240)viewLeft=TileRenderer.map.pixelWidth-240- 1;
			if(viewTop<0)viewTop=0;
			if(viewTop>=TileRenderer.map.pixelHeight-320)viewTop=TileRenderer.map.pixelHeight-320- 1;
		}
		if(smooth){
			// move towards the target by at most 30 pixels along the dominant axis
			int deltaX=viewLeft-targetX,deltaY=viewTop-targetY;
			int absDeltaX=deltaX>=0?deltaX:-deltaX,absDeltaY=deltaY>=0?deltaY:-deltaY;
			if(absDeltaX>absDeltaY){
				if(absDeltaX>30){
					// Keeps the direction with 8-bit fixed point: delta (90, 30) becomes (30, 10).
					int slope=(deltaY<<8)/deltaX;
					deltaY=(deltaX=(deltaX>0?30:-30))*slope>>8;
				}
			}
			else if(absDeltaX<absDeltaY){
				if(absDeltaY>30){
					int slope=(deltaX<<8)/deltaY;
					deltaX=(deltaY=(deltaY>0?30:-30))*slope>>8;
				}
			}
			// Large X steps are halved, which eases the camera in; steps of 5 pixels or less
			// finish at once so the camera does not creep. Y is always halved, an odd step rounding
			// away from zero so that the last pixel is reached.
			if(Math.abs(deltaX)>5) targetX+=deltaX/2;
			else targetX+=deltaX;
			targetY+=deltaY/2+deltaY%2;
		}
		else{
			// A jump of a screen or more can't be drawn into the wrapping tile buffer strip by strip
			if(Math.abs(viewLeft-targetX)>=240||Math.abs(viewTop-targetY)>=320) GameWorld.forceRedraw=true;
			targetX=viewLeft;
			targetY=viewTop;
			cameraX=viewLeft+120;
			cameraY=viewTop+160;
		}
		bounds[0]=(short)targetX;
		bounds[1]=(short)targetY;
		bounds[2]=(short)(targetX+240);
		bounds[3]=(short)(targetY+320);
		if((GameWorld.isFlagSet((byte)2)||GameWorld.isFlagSet((byte)4))&&TileRenderer.scrollImage!=null){
			// here is scrollbackgroud
			int scrollDelta=Math.abs(previousTargetX-targetX)<2?previousTargetX-targetX:(previousTargetX-targetX)/2;
			TileRenderer.scrollOffset+=scrollDelta;
			TileRenderer.scrollOffset%=TileRenderer.scrollImage.getWidth();
		}
	}
	public static final void setCameraPosition(int x,int y){
		cameraX=x;
		cameraY=y;
	}
}
