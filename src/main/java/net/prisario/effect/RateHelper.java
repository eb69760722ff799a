package net.prisario.effect;

public class RateHelper {
    // 0 full, 1 rect (3:4), 2 square. The renderer crops photos by it.
    public static int rateIndex = 0;

    //Step full -> rect -> square -> full
    public static void switchRate(RateSizeListener listener){
        // From 0 the first call goes to rect; the listener must not be null.
        rateIndex = (rateIndex + 1) % 3;
        switch(rateIndex){
            case 1:
                listener.onRect();
                break;
            case 2:
                listener.onSquare();
                break;
            default:
                listener.onFull();
                break;
        }
    }
}
