/**
 * Holds shared int constants; fields of an interface are implicitly public, static and final, so a
 * class implementing it reads them by bare name, and as compile-time constants their values are
 * copied into each using class, which must be recompiled after a value here changes.
 */
public interface GameConstants{ 

	static final int valueNine = 9;
	static final int valueTen = 10;
	static final int valueTwelve = 12;
	
	static final int valueZero = 0;
	static final int valueOne = 1;
	static final int valueThirtySeven = 37;
	static final int valueThree = 3;
	static final int valueTwo = 2;
	static final int valueFour = 4;
	static final int valueFortyFour = 44;
	static final int valueFifteen = 15;
	static final int valueSixteen = 16;
	static final int valueSeventeen = 17;
	static final int valueEighteen = 18;
	static final int valueNineteen = 19;
	static final int valueTwenty = 20;
	static final int valueTwentyOne = 21;
	static final int valueTwentyTwo = 22;
	static final int valueHundred = 100;

    /**
     * This second run repeats values from the first (0 to 4, 9 and 10) under other names, so a
     * name from either run compares equal to its twin.
     */
    static final int valueZeroAlt = 0;
	static final int valueOneAlt = 1;
	static final int valueTwoAlt = 2;
	static final int valueThreeAlt = 3;
	static final int valueFourAlt = 4;
	static final int valueFive = 5;
	static final int valueSix = 6;
	static final int valueSeven = 7;
	static final int valueEight = 8;
	static final int valueNineAlt = 9;
	static final int valueTenAlt = 10;
	static final int valueEleven = 11;
	static final int valueMinusOne = -1;

	/**
	 * The state codes include -1 beside 0 to 3, so a check for a valid state cannot simply test
	 * for a non-negative value.
	 */
	static final int stateZero = 0;
	static final int stateOne = 1;
	static final int stateTwo = 2;
	static final int stateThree = 3;
	static final int stateMinusOne = -1;

	static final int typeZero = 0;
	static final int typeOne = 1;
	static final int typeTwo = 2;
	static final int typeThree = 3;

	/**
	 * The message codes have gaps (501 to 507, then 601, 602, 606, 608, 609), so they cannot be
	 * walked as one contiguous range.
	 */
	static final int msgBase501 = 501;
	static final int msg502 = 502;
	static final int msg503 = 503;
	static final int msg504 = 504;
	static final int msg505 = 505;
	static final int msg506 = 506;
	static final int msg507 = 507;
	static final int msg601 = 601;
	static final int msg602 = 602;
	static final int msg606 = 606;
	static final int msg608 = 608;
	static final int msg609 = 609;

	/**
	 * The level codes run from 1 to 6 with no zero level.
	 */
	static final int levelOne = 1;
	static final int levelTwo = 2;
	static final int levelThree = 3;
	static final int levelFour = 4;
	static final int levelFive = 5;
	static final int levelSix = 6;

}
