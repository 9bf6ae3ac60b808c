/*
 * In-place iterative radix-2 FFT: the constructor checks that n is a power of two and precomputes
 * the twiddle factors. fft then puts x (real parts) and y (imaginary parts) into bit-reversed
 * order and runs m butterfly stages. The results are unscaled and overwrite the input arrays,
 * which must hold at least n values.
 */
package net.ixbedor.sensorrecording.functions;

public class FFT {

   int n, m;

   // Lookup tables. Only need to recompute when size of FFT changes.
   double[] cos;
   double[] sin;

   public FFT(int n) {
      this.n = n;
      // m is log2(n); n = 1024 gives m = 10, while n = 1000 gives m = 9 and 1<<9 = 512, which
      // differs from 1000, so the check throws.
      this.m = (int) (Math.log(n) / Math.log(2));

      // Make sure n is a power of 2
      if(n != (1<<m))
         throw new RuntimeException("FFT length must be power of 2");

      // precompute tables
      cos = new double[n/2];
      sin = new double[n/2];

      for(int i=0; i<n/2; i++) {
         cos[i] = Math.cos(-2*Math.PI*i/n);
         sin[i] = Math.sin(-2*Math.PI*i/n);
      }

   }

   public void fft(double[] x, double[] y)  {
      int i,j,k,n1,n2,a;
      double c,s,t1,t2;

      // Bit-reverse
      j = 0;
      n2 = n/2;
      // For n = 8 this loop swaps indices 1↔4 and 3↔6; the i < j test makes each pair swap only
      // once.
      for (i=1; i < n - 1; i++) {
         n1 = n2;
         while ( j >= n1 ) {
            j = j - n1;
            n1 = n1/2;
         }
         j = j + n1;

         if (i < j) {
            t1 = x[i];
            x[i] = x[j];
            x[j] = t1;
            t1 = y[i];
            y[i] = y[j];
            y[j] = t1;
         }
      }

      // FFT
      n1 = 0;
      n2 = 1;

      for (i=0; i < m; i++) {
         n1 = n2;
         n2 = n2 + n2;
         a = 0;

         for (j=0; j < n1; j++) {
            c = cos[a];
            s = sin[a];
            // The twiddle index steps by n/(2·n1); in stage 0 that step is n/2, so only cos[0] and
            // sin[0] are used.
            a +=  1 << (m-i-1);

            for (k=j; k < n; k=k+n2) {
               t1 = c*x[k+n1] - s*y[k+n1];
               t2 = s*x[k+n1] + c*y[k+n1];
               x[k+n1] = x[k] - t1;
               y[k+n1] = y[k] - t2;
               x[k] = x[k] + t1;
               y[k] = y[k] + t2;
            }
         }
      }
   }

}
