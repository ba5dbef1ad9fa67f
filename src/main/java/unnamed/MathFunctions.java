package unnamed;

/** Replacements for some functions in java.lang.Math */
public final class MathFunctions 
{
    /**
     * Range reduction first: fold the sign, use atan(v) = PI/2 - atan(1/v) for v > 1, then
     * subtract PI/6 steps until v <= PI/12. Example v = 1: two steps give v = -0.268 and a result
     * of about -0.2618; adding 2*PI/6 gives 0.7854 = PI/4.
     */
    public static double atan(double v) 
  {
	  boolean rec=false;
	    boolean neg =false;
	  int multPi3=0;
	  
	  // On fait les manipulations pour pouvoir passer v entre 0 et PI/12.
	  
	  // Si la valeur est negative, on la rend positive et on cree le flag neg.
	  if (v < 0) {
	    v = -v;
	    neg = true;
	  }
	  
	  // Si v > 1, on prend la reciproque 1/v et on cree le flag rec.
	  if (v > 1) {
	    v = 1 / v;
	    rec = true;
	  }
	  
	  // On ramene v sous PI/12 avec atan(v) = PI/6 + atan((v*sqrt(3) - 1) / (v + sqrt(3))).
	  while (v > Math.PI/12) {
	    double t = (v * 1.7320508075688772) - 1;
	    v = t * (1/(v + 1.7320508075688772));
	    multPi3++; 
	  }

	  // On calcule arctan(v) avec une approximation rationnelle.
	  final double x2 = v * v;
	  final double a1 = 0.55913709;
	  final double aa = a1 / (x2 + 1.4087812);
	  final double bb = 0.60310579;
	  final double b0 = 0.05160454 * x2;
	  double result = (aa + bb - b0) * v;

	  // Ajuste le resultat avec Pi/6 pour chaque reduction.
	  while (multPi3 > 0) {
	    result = result + Math.PI/6;
	    multPi3--; 
	  }
	  
	  // Si 1/v etait applique, on prend le complement a PI/2.
	  if (rec == true) {
	    result = Math.PI/2 - result;
	  }

	  // Si la valeur d'origine etait negative, on negative le resultat.
	  if (neg == true) {
	    result = -result;
	  }

	  return result;

	}
    
    /**
     * Taylor sum of the terms x^0 to x^48/48!. A negative x is handled as 1/exp(|x|).
     */
    public static double exp(double x) {
    	if (x == 0) return 1;
    	
    	double s = 1;
    	long n = 2;
    	boolean neg = false;

    	if (x < 0) {
    		neg = true;
    		x = -x;
    	}
    	double t = x / 1;
    	
       	while (n < 50) {
    		s += t;
    		t = t * x / n;
    		n++;
    	}	
    	if (neg) {
    		return 1 / s;
    	}
    	return s;
    }
    
    /**
     * Estimate ln(x)
     * */
    private static double lnSeries(double x) {
    	
            if (!(x > 0)) return Double.NaN;
            int exp = 0;
            double s = 0;

            // Scale into (0.5, 1]. Example 0.3 gives 0.6 with exp 1, so ln(0.3) = ln(0.6) - ln 2.
            while (x > 0 && x <= 1) {
                    x *= 2;
                    exp++;
            }
            x /= 2;
            exp--;

            // ln(m) = 2 * sum of z^k/k over odd k, with z = (m-1)/(m+1).
            x = (x - 1) / (x + 1);
            double t = x;
            double x_ = x * x;
            long k = 1;

            while (k < 50) {
                    s += t/k;
                    t *= x_;
                    k += 2;
            }
            s *= 2;
                    for (int i = 0; i < exp; i++) {
            	s += -LN_2;
            }
            return s;
    }
    
    public static double ln(double x) {
            if (!(x > 0)) return Double.NaN;
            if (x == 1) return 0;

            if (x > 1) {
                    // ln(x) = -ln(1/x), so the series only sees values in (0, 1).
                    return -lnSeries(1/x);
            }
            return lnSeries(x);
    }
    
    private static final double LN_2 = 6.93147180559945286227E-01;

}
