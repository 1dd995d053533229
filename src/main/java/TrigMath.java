import java.util.Random;

public class TrigMath {

  static final short[] sinTable = {0, 71, 142, 214, 285, 356, 428, 499, 570,
                                   640, 711, 781, 851, 921, 990, 1060, 1129,
										1197, 1265, 1333, 1400, 1467, 1534, 1600,
                                   1665, 1731, 1795, 1859, 1922, 1985, 2047, 2109,
                                   2170, 2230, 2290, 2349, 2407, 2465, 2521, 2577,
                                   2632, 2687, 2740, 2793, 2845, 2896, 2946, 2995,
                                   3043, 3091, 3137, 3183, 3227, 3271, 3313, 3355,
                                   3395, 3435, 3473, 3510, 3547, 3582, 3616, 3649,
                                   3681, 3712, 3741, 3770, 3797, 3823, 3848, 3872,
                                   3895, 3917, 3937, 3956, 3974, 3991, 4006, 4020, 4033,
                                   4045, 4056, 4065, 4073, 4080, 4086, 4090, 4093, 4095, 4096};
  public static final byte FIXED_SHIFT = 12;
  static Random random = new Random();

  public TrigMath() {
  }

  // returns sin(angle * pi / 180) * (1<<FIXED_SHIFT) fast, fixed point

    public static int sin(int angle) {

        // The recursion folds any int angle into 0..359, one step per 360 degrees, then mirrors it
        // into the 0..90 table. sin(30) = 2047, about half of 4096.
        if (angle >= 360) {
            return sin(angle - 360);
        }
        if (angle < 0) {
            return sin(angle + 360);
        }
        if (angle <= 90) {
            return sinTable[angle];
        }
        if (angle <= 180) {
            return sinTable[180 - angle];
        }
        if (angle <= 270) {
            return -sinTable[angle - 180];
        }
        if (angle <= 360) {
            return -sinTable[360 - angle];
        }

        return 0;
    }

    public static int cos(int angle) {
        return sin(angle + 90);
    }

  // returns angle*360/(2pi) between two points specified in integers,
  // returned angle is measured from east counterclockwise.
  // y increases in the southerly (down) direction!

	public static int atan2Degrees(int x1, int y1, int x2, int y2){

		int quadrant, base, ret=0;
		// Each delta must stay below 32768 so that dx*dx+dy*dy fits in an int.
		int dy=y2-y1, dx=x2-x1;
// filter purely horizontal and vertical cases and return exact answers
		if(dy == 0 ){
			if(dx > 0) ret =  0;
			if(dx < 0) ret = 180;
			// Two identical points have no direction and give -1.
			if(dx == 0)ret = -1;
			return ret;
		}
		if(dx == 0){
			if(dy < 0) ret =  90;
			if(dy > 0) ret = 270;
			return ret;
		}
// determine quadrant
		quadrant = (dy > 0)?((dx > 0)?3:2):((dx > 0)?0:1);
// get base angle to inverse sine table
		base=inverseSin(isqrt((int)(((long)dy*dy<<(2*FIXED_SHIFT))/(dx*dx+dy*dy))));
// rotate base to correct quadrant
		switch(quadrant){
		// Screen y grows downward, so a negative dy points up. Quadrant 0 is up-right, 1 is
		// up-left, 2 is down-left and 3 is down-right. The base angle comes from
		// asin(|dy|/distance) in the 4096 scale, taken as the root of dy*dy*4096*4096/distance^2 so
		// that no rounded distance enters. For dx=3, dy=-4 that is 3276, which lies between sin 53
		// and sin 54, and the search returns 53.
		case 0: ret = base;
			break;
		case 1: ret = 180 - base;
			break;
		case 2: ret = 180 + base;
			break;
		case 3: ret = 360 - base;
			break;
		}
		return ret;
	}

// binary search of the sine table for the angle of a fixed point sine
	public static int inverseSin(int sine){

		int theta=45,lo=0,hi=90;

		// Binary search over the rising 0..90 table. When the sine falls between two entries, the
		// loop stops once theta reaches lo or hi. It then returns one of the two bracketing
		// angles, which is not always the nearer one. Each step rounds up, so theta can reach 0 and 90.
		while(sine != sinTable[theta]){
			if(theta == hi || theta == lo)break;//failed for sine falling between angles

			if(sinTable[theta] > sine){	//sin(theta) too big
				hi = theta;
				theta = theta-((theta-lo+1)/2);
			}
			else {						//sin(theta) too small
				lo = theta;
				theta = theta+((hi-theta+1)/2);
			}
		}
		return theta;
	}


  public static int randomMod(int m) {
    // The sign follows nextInt, so the result lies in -(m-1)..m-1.
    return random.nextInt() % m;
  }

  public static int randomAbs(int m) {
    return Math.abs(random.nextInt() % m);
  }

    public static int randomRange(int low, int hi) {
        // The result lies in low..hi-1. hi must be greater than low; when they are equal, % by
        // zero throws ArithmeticException.
        return low + Math.abs(random.nextInt() % (hi - low));
  }

	// this method returns an array of index values for randomly
	// ordered object arrays

  public static byte[] shuffledIndices(int e) {

    byte[] index = new byte[e];
    byte[] pool = new byte[e];

    int last = pool.length;
    int x;

		for(int j=0; j < e; j++){
			// Indices are stored as bytes, so e above 128 wraps the higher indices to negative
			// values.
			pool[j]=(byte)j;
		}

		for(int i = 0; i < e; i++){
		  x = randomAbs(last);
		  index[i]=pool[x];
		  // Moving the last unused value into the taken slot keeps pool[0..last-1] as exactly the
		  // values not yet picked.
		  pool[x]=pool[last-1];
		  last--;
		}
		return index;
	}
  // create a random out list of in list

  public static byte[] randomSample(byte in[], int out) throws Exception {

     byte outArray[] = new byte[out];
     int remaining = in.length;
     int i, index;

     if(out > remaining) {
      throw new Exception("randomlist out length");
     }

     // Picks without replacement. The picked slot is overwritten by the last remaining element, so
     // the caller's in array comes back reordered and partly duplicated.
     for(i=0;i < out; i++) {
      index = randomAbs(remaining);
      outArray[i]=in[index];
      remaining--;
      in[index]=in[remaining];
     }

     return outArray;
  }




  /**
   * Digit-by-digit square root over pairs of decimal digits; it returns the floor. isqrt(1000)
   * splits into pairs 10 and 00, which give digits 3 and 1, so the result is 31.
   */
  public static int isqrt(int value) {

    int pairs[], roots[];
    String input, pair[];
    int p, i, current, x, newvalue;

	 input=Integer.toString(value);
	 // if odd number of digits prepend 0 for loop
	 if(!(input.length()%2 == 0 )){
      input = "0" + input;
	 }

    pairs = new int[input.length()/2];
    newvalue =0;
    pair = new String[pairs.length];
    roots = new int[pairs.length];
    // seperate input into pairs
    for(i=0;i<pairs.length;i++){
      pair[i]=input.substring(i*2,i*2+2);
      pairs[i]=Integer.parseInt(pair[i]);
    }

	 // calculate roots for the pairs
	 for(p=0;p<pairs.length;p++){
	   current=newvalue * 100 + pairs[p];
      x=0;

	   for(i=0;i<p;i++){
	     x=x * 10+roots[i];
	   }
	   // trial divisor base: twice the root so far, shifted one digit
	   if(p>0)
		  x=x*20;

      for (i=0;i <=10;i++) {
         // The first trial digit whose (x+i)*i overshoots the remainder is one too large, so the
         // digit kept is i-1.
         if((x+i)*i > current) {
           roots[p]=i-1;
		  break;
        }
      }
      newvalue= current-(x+roots[p])*roots[p];
    }
	 newvalue=0;
    for(i=0;i<roots.length;i++)
      newvalue=newvalue*10+roots[i];

    return newvalue;
  }

}
