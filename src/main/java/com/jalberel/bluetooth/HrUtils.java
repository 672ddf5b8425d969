/*
 * Estimates a rate per minute from a stream of samples. It uses one lazily created instance whose
 * filter state lives in static fields. Each sample is inverted within 21 bits, passed through an
 * IIR high-pass, a 101-tap FIR low-pass and two 20-sample moving averages, and then, from the
 * 400th sample on, stored in a 1000-sample ring. Once the ring is full, peaks, troughs and
 * per-cycle maxima are found every 201 samples, and the spacing of the maxima gives a rate,
 * averaged over the last four estimates. State is never reset after construction.
 */
package com.jalberel.bluetooth;

class HrUtils {
    /**
     * The last four estimates, oldest at index 0, shifted once per completed calculation.
     */
    private static double[] HR;
    private static int HR_count = 1;
    private static HrUtils hrUtils;
    private static int cal_num = 1;

    /**
     * Counts every processed sample. The first 399 samples only feed the filters, so they return
     * 0.
     */
    private static int k;
    private final int NUM1 = 20;

    /**
     * The previous two inputs and outputs of the high-pass filter, all starting at 0.
     */
    private static double x1, x2, y1, y2;
    private static final double b0 = 1, b1 = -2, b2 = 1;
    private static final double a1 = -1.9689, a2 = 0.9694;

    private static int[] x;
    private int value = 0;
    private static int[] x3;
    private static int[] x4;
    private static int sum_dat, sum_dat2;
    private static int time, time1, time2, time3;
    /**
     * write_PPG is the ring written at w_index. read_PPG holds the same samples unrolled from
     * oldest to newest, and dif_PPG holds their 999 successive differences.
     */
    private static int[] write_PPG, read_PPG, dif_PPG;
    private static int w_index;

    static HrUtils getInstance() {
        if (hrUtils == null) {
            hrUtils = new HrUtils();

        }
        return hrUtils;
    }

    private HrUtils() {
        initHR();
    }

    private void initHR() {
        result_HR_calculation(0, 1);
    }

    public int getHeartRate(int rawValue) {
        // Inverts the sample within 21 bits: raw 0 becomes 2097151 and raw 2097151 becomes 0.
        return result_HR_calculation((1 << 21) - 1 - rawValue, 0);
    }

    private int result_HR_calculation(int srcData, int initial_process) {
        int result = 0;
        int hrValue = 0;

        // Only the constructor passes a non-zero flag. That call allocates the delay lines and
        // buffers and resets the estimate history.
        if (initial_process != 0) {
            Ppg_PreHPfilter(0, 1);
            Ppg_PreLPfilter(0, 1);
            mean_average1(0, 1);
            mean_average2(0, 1);
            HR_calculation(0, 1);
            return result;
        }

        int pulseData = this.Ppg_PreHPfilter(srcData, 0);
        pulseData = this.Ppg_PreLPfilter(pulseData, 0);
        pulseData = this.mean_average1(pulseData, 0);
        pulseData = this.mean_average2(pulseData, 0);

        k += 1;
        if (k >= 400) {  //25 * 16 = 400
            hrValue = this.HR_calculation(pulseData, 0);
        }
        return hrValue;
    }

    //IIR Highpass
    private int Ppg_PreHPfilter(int indata, int initial_process) {
        int outdata = 0;

        double x0 = indata;
        // Second-order IIR: y = x0 - 2*x1 + x2 + 1.9689*y1 - 0.9694*y2, where subtracting a1 and
        // a2 flips their signs. The double zero at DC removes any constant level.
        double y0 = x0 * b0 + x1 * b1 + x2 * b2 - y1 * a1 - y2 * a2;
        x2 = x1;
        x1 = x0;
        y2 = y1;
        y1 = y0;

        outdata = (int) (y0 * b0);
        return outdata;
    }

    //FIR lowpass
    private int Ppg_PreLPfilter(int indata, int initial_process) {
        final double[] b0 = new double[]{
                0.0005, 0.0005, 0.0005, 0.0005, 0.0005,
                0.0005, 0.0005, 0.0004, 0.0003, 0.0002,
                -0.0000, -0.0002, -0.0005, -0.0009, -0.0013,
                -0.0017, -0.0022, -0.0027, -0.0032, -0.0038,
                -0.0042, -0.0046, -0.0049, -0.0051, -0.0051,
                -0.0049, -0.0044, -0.0037, -0.0028, -0.0015,
                0.0000, 0.0019, 0.0040, 0.0065, 0.0092,
                0.0121, 0.0153, 0.0186, 0.0220, 0.0255,
                0.0290, 0.0324, 0.0356, 0.0387, 0.0414,
                0.0439, 0.0460, 0.0477, 0.0489, 0.0496,
                0.0499, 0.0496, 0.0489, 0.0477, 0.0460,
                0.0439, 0.0414, 0.0387, 0.0356, 0.0324,
                0.0290, 0.0255, 0.0220, 0.0186, 0.0153,
                0.0121, 0.0092, 0.0065, 0.0040, 0.0019,
                0.0000, -0.0015, -0.0028, -0.0037, -0.0044,
                -0.0049, -0.0051, -0.0051, -0.0049, -0.0046,
                -0.0042, -0.0038, -0.0032, -0.0027, -0.0022,
                -0.0017, -0.0013, -0.0009, -0.0005, -0.0002,
                -0.0000, 0.0002, 0.0003, 0.0004, 0.0005,
                0.0005, 0.0005, 0.0005, 0.0005, 0.0005, 0.0005
        };

        int order = b0.length;

        double outdata = 0.0;

        if (initial_process != 0) {
            x = new int[order];
            return 0;
        }

        // Shifts the delay line by one place, so x[0] is the newest sample and x[100] the oldest
        // before the dot product.
        System.arraycopy(x, 0, x, 1, b0.length - 1);
        x[0] = indata;

        /* filter */
        {
            for (int i = 0; i < order; ++i) {
                outdata += x[i] * b0[i];
            }
        }

        return (int) (outdata);
    }

    private int mean_average1(int in_data, int initial_process) {
        double out_data = 0.0;

        if (initial_process != 0) {
            x3 = new int[NUM1];
            return 0;
        }

        // For the first 20 samples the output is the mean of what has arrived so far, e.g. inputs
        // 10 then 20 give 10 then 15. After that, the oldest value leaves the running sum, which
        // gives a 20-sample moving average.
        if (time < NUM1) {
            x3[time] = in_data;
            sum_dat += in_data;  //sum_data[i] = in_data + sum_data(i-1)
            out_data = sum_dat / ((1.0) * (time + 1));
            time += 1;
        } else {
            sum_dat += (in_data - x3[0]);   // 算术平均滤波器
            out_data = sum_dat / ((1.0) * NUM1);
            System.arraycopy(x3, 1, x3, 0, NUM1 - 1);
            x3[NUM1 - 1] = in_data;
            time += 1;
        }

        return (int) (out_data);
    }


    /**
     * Same moving average as mean_average1, but with its own buffer, sum and counter; it is
     * applied to the first average's output.
     */
    private int mean_average2(int in_data, int initial_process) {
        double out_data = 0.0;

        if (initial_process != 0) {
            x4 = new int[NUM1];
            return 0;
        }

        if (time3 < NUM1) {
            x4[time3] = in_data;
            sum_dat2 += in_data;
            out_data = sum_dat2 / ((1.0) * (time3 + 1));
            time3 += 1;
        } else {
            sum_dat2 += (in_data - x4[0]);
            out_data = sum_dat2 / ((1.0) * NUM1);
            System.arraycopy(x4, 1, x4, 0, NUM1 - 1);
            x4[NUM1 - 1] = in_data;
            time3 += 1;
        }

        return (int) (out_data);
    }


    private int HR_calculation(int in_data, int initial_process) {
        final int NUM = 1000;
        final int NUM3 = 200;

        int m, n, o, p, q, min_index, max_index;
        int min_value, max_value, peak_num, min_num, max_num;
        int val_num;
        int[] peak, min;
        int[] max = new int[10];

        if (initial_process != 0) {/*需要進行初始化*/
            HR = new double[4];
            value = 0;

            write_PPG = new int[NUM];
            read_PPG = new int[NUM];
            dif_PPG = new int[NUM - 1];

            cal_num = 1;
            return 0;
        }

        write_PPG[w_index++] = in_data;
        w_index = w_index % NUM;

        /*判定是否已累積到足夠的資料*/
        if (time1 < NUM)
            time1 = time1 + 1;
        else if (time2 == (NUM3))
            time2 = 0;
        else
            time2 = time2 + 1;


        // time1 stops at 1000 and time2 then cycles from 0 to 200. This block therefore first runs
        // on the call that fills the ring (the 1399th sample overall) and then once every 201
        // calls; between runs, the last value is returned.
        if (time1 == NUM && time2 == 0) {

            /***** 依據取樣位置將緩衝區的資料重新排列到另一個陣列 (read_PPG) *****/
            m = 0;
            for (n = 0; n < NUM; n++) {
                o = (w_index + n) % NUM; // n = 0 ~ 999
                read_PPG[m] = write_PPG[o];
                m = m + 1;
            }

            for (m = 0; m < (NUM - 1); m++) {
                dif_PPG[m] = read_PPG[m + 1] - read_PPG[m]; // 1 - 0 ~ 999-998
            }

            /**************  尋找可能峰值  **************/
            peak = new int[11];     // 間隔 90 個取樣點, 990 點內最多 11 個最高點
            min = new int[10];

            q = 10;         /** 調整1 **/
            peak_num = 0;
            n = 0;
            // A candidate peak is where the difference turns from rising to falling and is still
            // falling 10 steps later. Any candidate within 90 samples of the last accepted peak is
            // dropped, so at most 11 fit in the 989 positions scanned.
            for (m = 0; m < (NUM - 11); m++) {
                if (((dif_PPG[m] * dif_PPG[m + 1]) <= 0)
                        && dif_PPG[m] > 0         /** 調整2 **/
                        && dif_PPG[m + 1] < 0) {

                    if (dif_PPG[m + 10] < 0) {    /** 調整3 , 須為連續下坡 **/

                        if (peak_num == 0) {
                            peak[peak_num] = m;
                            peak_num = peak_num + 1;
                            n = m;      //記錄上一個最高點位置
                        } else if ((m - n) >= (q * 9)) {    /** 調整4, 最高點至少間隔 90 個取樣點 **/
                            peak[peak_num] = m;
                            peak_num = peak_num + 1;
                            n = m;      //記錄上一個最高點位置
                        }
                    }
                }
            }

            /**************  尋找可能谷底  **************/
            n = 0;
            min_num = 0;
            // Between each pair of neighbouring peaks the lowest sample is taken. It is kept only
            // if it lies more than 90 samples after the last kept trough.
            for (m = 0; m < (peak_num - 1); m++) {
                min_index = peak[m];
                min_value = read_PPG[min_index]; //實際最高值
                for (o = peak[m] + 1; o < peak[m + 1]; o++) {
                    if (read_PPG[o] < min_value) {
                        min_value = read_PPG[o];
                        min_index = o;  /** 紀錄最低點位置 **/
                    }
                }

                if (min_num == 0) {
                    min[min_num] = min_index;
                    min_num = min_num + 1;
                    n = min_index;
                } else if ((min_index - n) > (q * 9)) { /** 調整4, 最低點間隔需大於 90 個取樣點 **/
                    min[min_num] = min_index;
                    min_num = min_num + 1;
                    n = min_index;
                }
            }

            /**************  算出每個可能心率區間的最高值 **************/
            max_num = 0;
            // For each pair of kept troughs, the highest sample between them is recorded. This
            // gives one maximum per cycle, at most 9 in all.
            for (o = 0; o < (min_num - 1); o++) {
                max_index = min[o];
                max_value = read_PPG[max_index];
                for (p = min[o] + 1; p < min[o + 1]; p++) {
                    if (read_PPG[p] > max_value) {
                        max_index = p;  /** 紀錄最高點位置 **/
                        max_value = read_PPG[p]; //實際最高值
                    }
                }

                max[max_num] = max_index; /** 紀錄每個心率區間的最高點位置 **/
                max_num = max_num + 1;
            }

            /**************  計算心率  **************/
            if (max_num < 2) {      // 不足兩個最高點, 無法計算心率
                // Returns 0 without changing the history or its divisor.
                value = 0;
                return value;
            }
            max_value = max[0];
            val_num = max_num - 1;
            min_value = max[val_num];
            double cal_HR;

            // The count of intervals between the first and last maximum, times 60, divided by
            // their distance in seconds at 200 samples per second. For example, four maxima
            // spanning from 100 to 700 give 3 * 60 / 3 = 60.
            cal_HR = (val_num * 60) / ((min_value - max_value) / ((NUM3) * 1.0));

            if (cal_num == 1) {
                cal_num++;
            } else if (Math.abs(HR[3] - (cal_HR)) >= 5) {  //差異大於等於5心率值做平穩
                cal_HR = (0.2) * cal_HR + (0.8) * HR[3];  //用近期心率值做平穩
            }

            /* HR狀態紀錄 */
            HR[0] = HR[1];
            HR[1] = HR[2];
            HR[2] = HR[3];
            HR[3] = cal_HR;

            /*  輸出心率值: 平穩近期心率值   */

            double myHR;
            myHR = HR[0] + HR[1] + HR[2] + HR[3];

            // History slots start at 0, so the divisor grows 1, 2, 3 and then stays at 4; only
            // filled slots are averaged.
            if (HR_count < 4) {
                value = (int) ((myHR) / (HR_count));
                HR_count = HR_count + 1;
            } else {
                value = (int) (myHR / 4);
            }


        }
        return value;
    }

}
