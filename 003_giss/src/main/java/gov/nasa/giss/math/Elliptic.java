package gov.nasa.giss.math;

/**
 * Elliptic integrals and Jacobi elliptic functions. The second argument of every method is the
 * parameter m = k², not the modulus k.
 */
public final class Elliptic
{
	private static final double TOLERANCE = 1.0e-12;

	private Elliptic()
	{}

	/**
	 * Return the incomplete elliptic integral of the first kind F(phi | m).
	 */
	public static double ellipticF(double phi, double m)
	{
		double s = Math.sin(phi);
		double c = Math.cos(phi);
		return s * carlsonRF(c * c, 1.0 - m * s * s, 1.0);
	}

	/**
	 * Return the incomplete elliptic integral of the second kind E(phi | m).
	 */
	public static double ellipticE(double phi, double m)
	{
		double s = Math.sin(phi);
		double c = Math.cos(phi);
		double cc = c * c;
		double q = 1.0 - m * s * s;
		return s * carlsonRF(cc, q, 1.0) - m * s * s * s * carlsonRD(cc, q, 1.0) / 3.0;
	}

	/**
	 * Return {sn, cn, dn} of u for the parameter m, by the arithmetic-geometric mean.
	 */
	public static double[] jacobiSnCnDn(double u, double m)
	{
		if (m < TOLERANCE)
		{
			return new double[] { Math.sin(u), Math.cos(u), 1.0 };
		}
		if (m > 1.0 - TOLERANCE)
		{
			double sech = 1.0 / Math.cosh(u);
			return new double[] { Math.tanh(u), sech, sech };
		}

		double[] a = new double[16];
		double[] c = new double[16];
		a[0] = 1.0;
		double b = Math.sqrt(1.0 - m);
		c[0] = Math.sqrt(m);
		int n = 0;
		while (Math.abs(c[n]) > TOLERANCE && n < 15)
		{
			a[n + 1] = 0.5 * (a[n] + b);
			c[n + 1] = 0.5 * (a[n] - b);
			b = Math.sqrt(a[n] * b);
			n++;
		}

		double phi = Math.pow(2.0, n) * a[n] * u;
		for (int i = n; i > 0; i--)
		{
			phi = 0.5 * (phi + Math.asin(c[i] * Math.sin(phi) / a[i]));
		}

		double sn = Math.sin(phi);
		double cn = Math.cos(phi);
		double dn = Math.sqrt(1.0 - m * sn * sn);
		return new double[] { sn, cn, dn };
	}

	/** Carlson's symmetric integral of the first kind. */
	private static double carlsonRF(double x, double y, double z)
	{
		for (int i = 0; i < 100; i++)
		{
			double mu = (x + y + z) / 3.0;
			double dx = 1.0 - x / mu;
			double dy = 1.0 - y / mu;
			double dz = 1.0 - z / mu;
			if (Math.max(Math.abs(dx), Math.max(Math.abs(dy), Math.abs(dz))) < 1.0e-4)
			{
				double e2 = dx * dy - dz * dz;
				double e3 = dx * dy * dz;
				return (1.0 - e2 / 10.0 + e3 / 14.0 + e2 * e2 / 24.0 - 3.0 * e2 * e3 / 44.0)
						/ Math.sqrt(mu);
			}
			double sx = Math.sqrt(x);
			double sy = Math.sqrt(y);
			double sz = Math.sqrt(z);
			double lambda = sx * (sy + sz) + sy * sz;
			x = 0.25 * (x + lambda);
			y = 0.25 * (y + lambda);
			z = 0.25 * (z + lambda);
		}
		return 1.0 / Math.sqrt((x + y + z) / 3.0);
	}

	/** Carlson's symmetric integral of the second kind. */
	private static double carlsonRD(double x, double y, double z)
	{
		double sum = 0.0;
		double fac = 1.0;
		for (int i = 0; i < 100; i++)
		{
			double mu = (x + y + 3.0 * z) / 5.0;
			double dx = 1.0 - x / mu;
			double dy = 1.0 - y / mu;
			double dz = 1.0 - z / mu;
			if (Math.max(Math.abs(dx), Math.max(Math.abs(dy), Math.abs(dz))) < 1.0e-4)
			{
				double ea = dx * dy;
				double eb = dz * dz;
				double ec = ea - eb;
				double ed = ea - 6.0 * eb;
				double ee = ed + ec + ec;
				double s = 1.0 + ed * (-3.0 / 14.0 + 9.0 / 88.0 * ed - 4.5 / 26.0 * dz * ee)
						+ dz * (ee / 6.0 + dz * (-9.0 / 22.0 * ec + 3.0 / 26.0 * dz * ea));
				return 3.0 * sum + fac * s / (mu * Math.sqrt(mu));
			}
			double sx = Math.sqrt(x);
			double sy = Math.sqrt(y);
			double sz = Math.sqrt(z);
			double lambda = sx * (sy + sz) + sy * sz;
			sum += fac / (sz * (z + lambda));
			fac *= 0.25;
			x = 0.25 * (x + lambda);
			y = 0.25 * (y + lambda);
			z = 0.25 * (z + lambda);
		}
		return 3.0 * sum;
	}
}
