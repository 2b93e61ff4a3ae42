/*
 * Immutable complex arithmetic: each operation builds a new ComplexNumber from the fields of both
 * operands and leaves the operands unchanged.
 */
package gov.nasa.giss.math;

/**
 * An immutable complex number.
 */
public class ComplexNumber
{
	private final double re_;
	private final double im_;

	public ComplexNumber(double re, double im)
	{
		re_ = re;
		im_ = im;
	}

	public double getReal()
	{
		return re_;
	}

	public double getImaginary()
	{
		return im_;
	}

	public ComplexNumber add(ComplexNumber z)
	{
		return new ComplexNumber(re_ + z.re_, im_ + z.im_);
	}

	public ComplexNumber subtract(ComplexNumber z)
	{
		return new ComplexNumber(re_ - z.re_, im_ - z.im_);
	}

	public ComplexNumber multiplyBy(ComplexNumber z)
	{
		// Expands (a+bi)(c+di) = (ac-bd) + (ad+bc)i; for example (1+2i)(3+4i) = (3-8) + (4+6)i =
		// -5+10i.
		return new ComplexNumber(re_ * z.re_ - im_ * z.im_, re_ * z.im_ + im_ * z.re_);
	}

	public ComplexNumber multiplyBy(double d)
	{
		return new ComplexNumber(re_ * d, im_ * d);
	}

	public ComplexNumber divideBy(ComplexNumber z)
	{
		// Multiplies by the conjugate of z and divides by |z|²: (1+2i)/(3+4i) gives den 25, real
		// (3+8)/25 = 0.44 and imaginary (6-4)/25 = 0.08. A zero divisor makes den zero, so the
		// result holds infinities or NaN and no exception is thrown.
		double den = z.re_ * z.re_ + z.im_ * z.im_;
		return new ComplexNumber((re_ * z.re_ + im_ * z.im_) / den, (im_ * z.re_ - re_ * z.im_) / den);
	}
}
