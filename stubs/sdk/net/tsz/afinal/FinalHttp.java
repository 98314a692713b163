// Stand-in for afinal's FinalHttp: the app only creates one (its download calls are not used).
package net.tsz.afinal;

public class FinalHttp {
}
