/*
 * Fetches, decodes and displays one channel's video on its own thread. run sets
 * channelList.loading around fetchVideo, which starts a timeout helper, calls connect to send the
 * video request, turns failure codes into localized alerts and, on success, starts a
 * ReceiveStreamTask on the same socket and output before looping in receiveVideoData. That loop
 * fills a byte buffer from the socket, uses StreamParser to find 48-byte frame headers and their
 * slices, hands whole frames to VideoDecoder and paints the RGB result on the BrowseScreen,
 * optionally rescaled. The shared running flag ends the loop: closeConnection clears it, and
 * fetchVideo sets it only after a successful connect.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Ticker;

//取视频线程:连接设备,发送视频请求,接收并解码显示视频数据
public final class VideoFetcher implements Runnable {
    //提示框关闭后返回的界面
    public ChannelListCanvas channelList = null;
    //屏幕显示对象
    public Display display = null;
    //视频显示面板
    public BrowseScreen canvas = null;
    //服务器设备
    public DeviceInfo server = null;
    //用户登陆索引
    public int userId = 0;
    //通道号
    public int channel = 0;
    //与通道连接socket连接,可用于接收视频数据
    private SocketConnection socket = null;
    private DataInputStream input = null;
    private DataOutputStream output = null;
    /**
     * Byte count of the last reply read in connect.
     */
    private int lastRead = -1;
    //浏览状态标志
    public boolean running = false;
    /**
     * Replaced with a new parser each time receiveVideoData starts.
     */
    public StreamParser parser;
    /**
     * Current receive buffer length; starts at 20480, grows to fit a frame larger than the buffer
     * and, being a field, keeps that size for reconnects.
     */
    private int bufferSize = 20480;
    //帧头包实体
    public FrameHeader header = new FrameHeader();
    //视频解码器
    public VideoDecoder decoder = new VideoDecoder();
    /**
     * Becomes true at the first frame of type 4097 and is never reset in this class, so later
     * reconnects decode at once.
     */
    private boolean decoderReady = false;
    /**
     * Checked after each decode; in mode 0 or 1 the canvas frame size is reset and the flag
     * cleared, while other modes leave it set.
     */
    public boolean resetPending = false;
    /**
     * Set at the first decoded picture, so canvas.updateCommands runs once; while false, any
     * decodeFlags other than -1 forces a decoder reconfigure.
     */
    public boolean started = false;

    /**
     * 0 paints decoded pixels directly, 1 paints them after resampleFrame; each decoder
     * reconfigure sets it back to 0.
     */
    public int mode;
    /**
     * Fitted frame size from setScale, used to size scaledPixels and as the mode 1 canvas size.
     */
    private int scaledWidth = 0;
    private int scaledHeight = 0;

    /**
     * Holds connect's reply: up to 64 bytes are read first, then readFully may append the rest of
     * a 64-byte message.
     */
    public byte[] readBuffer = new byte[1024];

    //构造函数,用于初始化全局变量
    public VideoFetcher(ChannelListCanvas channelList, Display display, BrowseScreen canvas, DeviceInfo server, int userId, int channel) {
        this.channelList = channelList;
        this.display = display;
        this.canvas = canvas;
        this.server = server;
        this.userId = userId;
        this.channel = channel;
    }

    //线程执行方法
    public final void run() {
        System.out.println("$$$$$$$$$$$$$$$$$$$$$$$$$创建取视频线程$$$$$$$$$$$$$$$$$$$$$$$$$");
        // loading stays true for the whole fetchVideo call, including any reconnects it makes.
        channelList.loading = true;
        //fetchVideo调用获取视频数据的方法
        fetchVideo();
        channelList.loading = false;
        System.out.println("$$$$$$$$$$$$$$$$$$$$$$$$$取视频线程结束$$$$$$$$$$$$$$$$$$$$$$$$$");
    }

    //获取视频
    public final void fetchVideo() {
        //创建视频请求的超时处理线程
        canvas.auxThread = new Thread(new VideoRequestTimeoutThread(this));
        //调用此线程的start方法来启动超时处理
        canvas.auxThread.start();
        try {
            // An interrupt during this 50 ms pause is only printed; connecting goes ahead.
            Thread.sleep(50L);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
        //创建与视频设备连接的socket
        switch (connect()) {
            // Each listed failure code clears running and shows an alert only while
            // canvas.returnScreen.stopped is true; the alert leads back to channelList.
            case -42:
                //刷新连接状态标志
                running = false;
                if (canvas.returnScreen.stopped) {
                    AlertHelper.showAlert(LocaleResources.get("app.error"), LocaleResources.get("getdata.fail"),
                            "alarm", AlertType.ALARM, -2, this.display, channelList);
                }
                break;
            case -41:
                running = false;
                if (canvas.returnScreen.stopped) {
                    AlertHelper.showAlert(LocaleResources.get("app.error"), LocaleResources.get("getdata.exceedlink"),
                            "alarm", AlertType.ALARM, -2, this.display, channelList);
                }
                break;
            case -40:
                running = false;
                if (canvas.returnScreen.stopped) {
                    AlertHelper.showAlert(LocaleResources.get("app.error"), LocaleResources.get("getdata.nochannel"),
                            "alarm", AlertType.ALARM, -2, this.display, channelList);
                }
                break;
            case -21:
                running = false;
                if (canvas.returnScreen.stopped) {
                    AlertHelper.showAlert(LocaleResources.get("app.warning"), LocaleResources.get("getdata.usertimeout"),
                            "alarm", AlertType.ALARM, -2, this.display, channelList);
                }
                break;
            case -7:
                running = false;
                if (canvas.returnScreen.stopped) {
                    AlertHelper.showAlert(LocaleResources.get("app.warning"), LocaleResources.get("getdata.null"),
                            "alarm", AlertType.ALARM, -2, this.display, channelList);
                }
                break;
            case -6:
                running = false;
                if (canvas.returnScreen.stopped) {
                    AlertHelper.showAlert(LocaleResources.get("app.warning"), LocaleResources.get("getdata.invalidip"),
                            "alarm", AlertType.ALARM, -2, this.display, channelList);
                }
                break;
            case -5:
                running = false;
                if (canvas.returnScreen.stopped) {
                    AlertHelper.showAlert(LocaleResources.get("app.warning"), LocaleResources.get("getdata.forbidnetwork"),
                            "alarm", AlertType.ALARM, -2, this.display, channelList);
                }
                break;
            case -4:
                running = false;
                if (canvas.returnScreen.stopped) {
                    AlertHelper.showAlert(LocaleResources.get("app.warning"), LocaleResources.get("getdata.errornetwork"),
                            "alarm", AlertType.ALARM, -2, this.display, channelList);
                }
                break;
            case -1:
                running = false;
                if (canvas.returnScreen.stopped) {
                    AlertHelper.showAlert(LocaleResources.get("app.warning"), LocaleResources.get("getdata.errordata"),
                            "alarm", AlertType.ALARM, -2, this.display, channelList);
                }
                break;
            //服务器同意提供视频数据流了
            case 4:
                // running must be true before receiveVideoData, which returns 6 at once when it is
                // false; the task started below shares this socket and output.
                running = true;
                System.out.println("----开始发送视频请求心跳----");
                //创建发送视频请求心跳的线程
                canvas.workerThread = new Thread(new ReceiveStreamTask(
                        this.userId, this,
                        socket, output));
                canvas.workerThread.start();
                System.out.println("----开始接受视频数据流----");
                int receiveResult;
                //调用receiveVideoData方法来接受视频数据
                switch (receiveResult = receiveVideoData()) {
                    case -10:
                        running = false;
                        System.out.println("----receiveVideoData()方法中发生Interrupt异常----");
                        break;
                    case -9:
                        //网络缓慢或中断时,等待10秒后重新连接视频设备
                        if (!running) {
                            // -9 comes from a failed read or a closed stream; if running was
                            // cleared meanwhile, as closeConnection does, no reconnect happens.
                            break;
                        }
                        System.out.println("----开始重连----");
                        // closeConnection clears running; the nested fetchVideo sets it again only
                        // when connect succeeds, and each retry adds a call level and a new
                        // timeout thread.
                        closeConnection();
                        try {
                            Thread.sleep(10000L);
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }
                        fetchVideo();
                        break;
                    case -8:
                        running = false;
                        AlertHelper.showAlert(LocaleResources.get("app.error"), LocaleResources.get("app.memoryout"),
                                "alarm", AlertType.ALARM, -2, this.display, channelList);
                        break;
                    case -7:
                        running = false;
                        System.out.println("----receiveVideoData()方法中发生Null异常----");
                        break;
                    case 6:
                        running = false;
                        System.out.println("----正常停止视频浏览成功----");
                        break;
                    default:
                        running = false;
                        System.out.println("----receiveVideoData()方法中未捕获到的情况----");
                        break;
                }
                break;
            default:
                running = false;
                break;
        }
        // Runs after every outcome, including after a nested reconnect has returned; fields
        // already nulled are skipped.
        closeConnection();
    }

    //receiveVideoData方法使用的常量
    private final int MAX_FRAME_SIZE = 20480;
    //帧头尚未解析
    private final int STATE_SEARCH_HEADER = 0;
    //帧头已解析,正在收集分片
    private final int STATE_VALIDATE_HEADER = 1;
    //整帧数据已接收完毕
    private final int STATE_PARSE_SLICES = 2;
    //接受视频数据
    private int receiveVideoData() {
        // Returns 6 when running is cleared, or -7, -10, -8 or -9 on null, interrupt, memory or
        // I/O failure; the loop has no other exit.
        System.gc();

        // buffer[bufferStart, bufferEnd) is the part still to search; psHeaderStart and frameEnd
        // bound the frame being assembled.
        int bufferEnd = 0;
        int bufferStart = 0;
        int state = STATE_SEARCH_HEADER;
        boolean slicesComplete = false;
        boolean badSlice = false;
        // overflow true means a header is located: the start-code search is skipped and the state
        // and slice progress carry over between reads.
        boolean overflow = false;
        // readMore makes the next pass read from the socket first.
        boolean readMore = true;
        int slicesRead = 0;
        int psHeaderStart = 0;
        int frameEnd = 0;
        int decodeFlags = 0;
        int sliceCount = 0;
        short width = 0;
        int frameType = 0;
        int payloadLength = 0;
        short height = 0;
        // Allocated at the current bufferSize, which may already be enlarged from an earlier
        // connection.
        byte[] buffer = new byte[bufferSize];
        parser = new StreamParser();
        // Three output pictures for decodeChunks; they and the pixel arrays are created only when
        // the decoder is configured.
        Picture[] pictures = new Picture[3];
        DecoderConfig config = new DecoderConfig();
        int[] pixels = null;
        int[] scaledPixels = null;

        canvas.setTicker(new Ticker(LocaleResources.get("getdata.ticker")));
        try {
            do {
                if (!running) {
                    return 6;
                }
                try {
                    if (readMore) {
                        // MAX_FRAME_SIZE only triggers this compaction: bufferStart 20000 and
                        // bufferEnd 20480 move 480 bytes to index 0; overflow is cleared because
                        // psHeaderStart still holds the old position.
                        if (bufferEnd >= MAX_FRAME_SIZE) {
                            System.arraycopy(buffer, bufferStart, buffer, 0, bufferEnd - bufferStart);
                            bufferEnd -= bufferStart;
                            overflow = false;
                            bufferStart = 0;
                        }
                        // Reads at most 1024 bytes and never past bufferSize.
                        int toRead = (bufferSize - bufferEnd) > 1024 ? 1024 : (bufferSize - bufferEnd);
                        int count = this.input.read(buffer, bufferEnd, toRead);
                        //设备关闭了连接:按网络中断处理
                        if (count < 0) {
                            throw new IOException();
                        }
                        bufferEnd += count;
                        readMore = false;
                    }
                    if (!overflow) {
                        // Each new search restarts the header state machine.
                        state = STATE_SEARCH_HEADER;
                        slicesComplete = false;
                        if ((psHeaderStart = this.parser.findStartCode(buffer, bufferStart, bufferEnd)) < 0) {
                            // No start code: a full buffer keeps only its last 3 bytes at the
                            // front, otherwise the search resumes 3 bytes before the end, so a
                            // code starting in those bytes is found once more data arrives.
                            if (bufferEnd >= bufferSize) {
                                System.arraycopy(buffer, bufferSize - 3, buffer, 0, 3);
                                bufferEnd = 3;
                                bufferStart = 0;
                            } else {
                                bufferStart = bufferEnd - 3;
                            }
                            readMore = true;
                            continue;
                        }
                        overflow = true;
                        // The 48-byte frame header must be complete before parse; with fewer bytes
                        // the found position is kept and more are read.
                        if (bufferEnd - psHeaderStart < 48) {
                            readMore = true;
                            continue;
                        }
                    }
                    if (state == STATE_SEARCH_HEADER) {
                        this.header.parse(buffer, psHeaderStart);
                        // Types 4102 and above are skipped by moving past their 48-byte header and
                        // searching again.
                        if ((frameType = this.header.type) >= 4102) {
                            bufferStart = psHeaderStart + 48;
                            overflow = false;
                            continue;
                        }
                        // Slice count per type: 4097 and 4099 have 1, 4100 has 2, 4098 and 4101
                        // have 3, lower types 0, which still takes one slice below because the
                        // count is checked after the increment.
                        switch (this.header.type) {
                            case 4097:
                            case 4099:
                                sliceCount = 1;
                                slicesRead = 0;
                                break;
                            case 4098:
                            case 4101:
                                sliceCount = 3;
                                slicesRead = 0;
                                break;
                            case 4100:
                                sliceCount = 2;
                                slicesRead = 0;
                                break;
                            default:
                                sliceCount = 0;
                                slicesRead = 0;
                        }
                        state = STATE_VALIDATE_HEADER;
                        // frameEnd first marks the end of the first 20-byte slice header;
                        // readSliceSize reads at its start, frameEnd - 20.
                        frameEnd = psHeaderStart + 48 + 20;
                    }
                    if (state == STATE_VALIDATE_HEADER) {
                        //逐个读取分片长度,直到收齐本帧的全部分片
                        if (!slicesComplete) {
                            // Trace for type 4098 at psHeaderStart 100 with slice sizes 500, 300
                            // and 200: frameEnd goes 168, 688, 1008 and ends at 1208, the end of
                            // the whole frame. Progress is kept when bytes run out and resumes
                            // after the next read.
                            while (bufferEnd >= frameEnd) {
                                // A size of 8 or less marks the slice as bad.
                                if ((payloadLength = this.parser.readSliceSize(buffer, frameEnd - 20)) > 8) {
                                    slicesRead++;
                                    frameEnd += payloadLength;
                                    if (slicesRead < sliceCount) {
                                        frameEnd += 20;
                                        continue;
                                    }
                                    slicesComplete = true;
                                    break;
                                }
                                badSlice = true;
                                break;
                            }
                        }
                        if (badSlice) {
                            badSlice = false;
                            // After a bad slice the search resumes 20 bytes past the header start.
                            bufferStart = psHeaderStart + 20;
                            overflow = false;
                            continue;
                        }
                        if (frameEnd > bufferEnd) {
                            // The frame does not fit: it is moved to index 0 and, if still too
                            // long, copied into a new array exactly frameEnd long, which becomes
                            // the buffer.
                            if (frameEnd > bufferSize) {
                                System.arraycopy(buffer, psHeaderStart, buffer, 0, bufferEnd - psHeaderStart);
                                bufferEnd -= psHeaderStart;
                                frameEnd -= psHeaderStart;
                                psHeaderStart = 0;
                                //整帧大于缓冲区时扩大缓冲区
                                if (frameEnd > bufferSize) {
                                    byte[] larger = new byte[frameEnd];
                                    System.arraycopy(buffer, 0, larger, 0, bufferEnd);
                                    buffer = larger;
                                    bufferSize = frameEnd;
                                }
                            }
                            // bufferStart points at the header so a later compaction keeps the
                            // whole frame.
                            bufferStart = psHeaderStart;
                            readMore = true;
                            continue;
                        }
                        state = STATE_PARSE_SLICES;
                    }
                    if (state == STATE_PARSE_SLICES) {
                        // Flags are read from the first slice header right after the 48-byte frame
                        // header; bit 0x20 sets interlaced below.
                        decodeFlags = this.parser.readFlags(buffer, psHeaderStart + 48);
                        width = this.header.width;
                        height = this.header.height;
                        // Frames with a non-positive size are dropped by moving past frameEnd.
                        if (width <= 0 || height <= 0) {
                            bufferStart = frameEnd;
                            overflow = false;
                            continue;
                        }
                        // Reconfigures when the width changes or, before the first picture,
                        // whenever the flags are not -1.
                        if (config.width != this.header.width || (-1 != decodeFlags && !started)) {
                            // A 120-line frame is configured as 128 rows, so pixels and pictures
                            // are sized for 128 rows while yuvToRgb still gets height 120.
                            if (this.header.height == 120) {
                                config.width = this.header.width;
                                config.height = 128;
                            } else {
                                config.width = this.header.width;
                                config.height = this.header.height;
                            }
                            config.interlaced = (0x20 & decodeFlags) != 0;
                            config.visible = false;
                            config.sliceLimit = 2;
                            config.entropyMode = 0;
                            config.profile = 0;
                            // If the decoder rejects the settings, the frame is dropped and the
                            // arrays stay as they were.
                            if (!this.decoder.configure(config)) {
                                bufferStart = frameEnd;
                                overflow = false;
                                continue;
                            }
                            setScale(width, height);
                            pixels = new int[config.width * config.height];
                            scaledPixels = new int[this.scaledWidth * this.scaledHeight];
                            // Each Picture is built from width times height and a quarter of it:
                            // 176x144 gives 25344 and 6336.
                            pictures[0] = new Picture(config.width * config.height,
                                    config.width * config.height / 4);
                            pictures[1] = new Picture(config.width * config.height,
                                    config.width * config.height / 4);
                            pictures[2] = new Picture(config.width * config.height,
                                    config.width * config.height / 4);
                            this.canvas.frameWidth = width;
                            this.canvas.frameHeight = height;
                            this.mode = 0;
                        }
                        //解码器须从4097类型的帧开始
                        if (!this.decoderReady && frameType != 4097) {
                            bufferStart = frameEnd;
                            overflow = false;
                            continue;
                        }
                        this.decoderReady = true;
                        // decoded is the number of pictures filled, used as the loop bound below.
                        int decoded = this.decoder.decodeChunks(buffer, psHeaderStart + 48, frameType, pictures);
                        if (this.resetPending) {
                            switch (this.mode) {
                                case 0:
                                    this.canvas.frameWidth = width;
                                    this.canvas.frameHeight = height;
                                    this.canvas.repaint();
                                    // An interrupt during this sleep leaves through the outer
                                    // catch as -10.
                                    Thread.sleep(50L);
                                    this.resetPending = false;
                                    break;

                                // Mode 1 falls through to the empty default; no repaint is
                                // requested here.
                                case 1:
                                    this.canvas.frameWidth = this.scaledWidth;
                                    this.canvas.frameHeight = this.scaledHeight;
                                    this.resetPending = false;
                                default:
                                    break;
                            }
                        }
                        if (!this.started && decoded > 0) {
                            this.canvas.updateCommands();
                            this.started = true;
                        }
                        // Each picture overwrites the same pixels array before its repaint
                        // request.
                        for (int picIndex = 1; picIndex <= decoded; ++picIndex) {
                            this.parser.yuvToRgb(pictures[(picIndex - 1)].luma,
                                    pictures[(picIndex - 1)].cb, pictures[(picIndex - 1)].cr
                                    , pixels, width, height);
                            if (this.mode == 0) {
                                this.canvas.pixels = pixels;
                                this.canvas.repaint();
                            } else if (this.mode == 1) {
                                // Mode 1 shrinks or stretches into scaledPixels, sized by
                                // setScale.
                                resampleFrame(pixels, scaledPixels, width, height, this.scaledWidth,
                                        this.scaledHeight);
                                this.canvas.pixels = scaledPixels;
                                this.canvas.repaint();
                            }
                        }
                        // The next search starts right after this frame.
                        bufferStart = frameEnd;
                        overflow = false;
                    }
                } catch (IndexOutOfBoundsException ex) {
                    // An out-of-range index anywhere in a pass skips to the last frameEnd and
                    // restarts the header search.
                    bufferStart = frameEnd;
                    overflow = false;
                }
            } while (true);
        } catch (NullPointerException ex) {
            return -7;
        } catch (InterruptedException ex) {
            return -10;
        } catch (OutOfMemoryError ex) {
            return -8;
        } catch (IOException ex) {
            return -9; // 读取错误，网络中断
        }
    }

    /**
     * Fits the frame inside the canvas keeping its shape, in FixedPoint arithmetic: the smaller of
     * the canvas-to-frame width and height ratios scales both sides, e.g. a 352x288 frame on a
     * 240x320 canvas uses about 0.68 and gives about 240x196.
     */
    public final void setScale(int width, int height) {
        int canvasWidth = FixedPoint.fromInt(this.canvas.getWidth());
        int canvasHeight = FixedPoint.fromInt(this.canvas.getHeight());
        int ratio = FixedPoint.min(FixedPoint.divide(canvasWidth, FixedPoint.fromInt(width)),
                FixedPoint.divide(canvasHeight, FixedPoint.fromInt(height)));

        this.scaledWidth = FixedPoint.toInt(FixedPoint.multiply(ratio, FixedPoint.fromInt(width)));
        this.scaledHeight = FixedPoint.toInt(FixedPoint.multiply(ratio, FixedPoint.fromInt(height)));
    }

    /**
     * Nearest-row and nearest-column scaling: rowMap and colMap give a source index for each
     * output row and column, and a repeated source row is copied from the output row above instead
     * of sampled again.
     */
    public final void resampleFrame(int[] src, int[] dst, int srcWidth, int srcHeight, int dstWidth, int dstHeight) {
        int[] rowMap = new int[dstHeight];
        int[] colMap = new int[dstWidth];
        int srcRow = 0;
        int dstRow = 0;
        int rowAccSrc = 0;
        int rowAccDst = 0;
        // Both counters advance over max(srcHeight, dstHeight) steps, adding srcHeight and
        // dstHeight and stepping their row each time a sum passes the maximum; the last source row
        // seen for a destination row wins. Scaling 2 rows to 4 gives rowMap [0, 0, 1, 1].
        int rowMax = srcHeight > dstHeight ? srcHeight : dstHeight;

        for (int k = 0; k <= rowMax; ++k) {
            rowMap[dstRow] = srcRow;
            rowAccSrc += srcHeight;
            rowAccDst += dstHeight;
            if (rowAccSrc > rowMax) {
                rowAccSrc -= rowMax;
                ++srcRow;
            }
            if (rowAccDst > rowMax) {
                rowAccDst -= rowMax;
                ++dstRow;
            }
        }

        int srcCol = 0;
        int dstCol = 0;
        int colAccSrc = 0;
        int colAccDst = 0;
        // Columns use the same stepping as rows.
        int colMax = srcWidth > dstWidth ? srcWidth : dstWidth;

        for (int k = 0; k <= colMax; ++k) {
            colMap[dstCol] = (short) srcCol;
            colAccSrc += srcWidth;
            colAccDst += dstWidth;
            if (colAccSrc > colMax) {
                colAccSrc -= colMax;
                ++srcCol;
            }
            if (colAccDst > colMax) {
                colAccDst -= colMax;
                ++dstCol;
            }
        }

        int dstOffset = 0;
        int srcOffset = 0;
        int prevRow = -1;

        for (int y = 0; y < dstHeight; ++y) {
            // Only a new source row is sampled through colMap; srcOffset then moves by the row
            // gap, so with rowMap [0, 0, 1, 1] rows 0 and 1 are sampled and output rows 1 and 3
            // are copies.
            if (prevRow != rowMap[y]) {
                int col = 0;
                for (int x = 0; x < dstWidth; ++x) {
                    dst[(dstOffset + col)] = src[(srcOffset + colMap[x])];
                    ++col;
                }
                srcOffset += (rowMap[y] - prevRow) * srcWidth;
            } else {
                System.arraycopy(dst, dstOffset - dstWidth, dst, dstOffset, dstWidth);
            }
            prevRow = rowMap[y];
            dstOffset += dstWidth;
        }
    }

    //创建与视频设备的socket连接,发送视频请求并读取应答
    public final int connect() {
        System.out.println("----发送视频请求时,开始连接设备----");
        String url = new StringBuffer("socket://").append(server.host).append(":").append(server.port).toString();
        try {
            socket = (SocketConnection) Connector.open(url, Connector.READ_WRITE, true);
            // Asks for a 32768-byte receive buffer before the streams open.
            socket.setSocketOption(SocketConnection.RCVBUF, 32768);
            input = socket.openDataInputStream();
            output = socket.openDataOutputStream();
            byte[] requestData = buildRequest(this.userId, this.channel);
            System.out.println("----发送视频请求报文----");
            this.output.write(requestData, 0, requestData.length);
            this.output.flush();
            // One read of up to 64 bytes; under 8 bytes, or -1 at end of stream, returns -42.
            lastRead = this.input.read(readBuffer, 0, 64);
            if (lastRead < 8) {
                return -42;
            }
            // Scans for the big-endian value 64 that starts the 64-byte reply: 20 bytes read with
            // the match at 4 fetch 48 more into readBuffer[20..67].
            for (int i = 0; i <= lastRead - 4; ++i) {
                if (ByteUtil.readIntBigEndian(readBuffer, i) == 64) {
                    if (i != 0 || lastRead != 76) {
                        input.readFully(readBuffer, lastRead, (64 - (lastRead - i)));
                    }
                    int status;
                    // The status word is 8 bytes past the match: 1 returns 4 and leaves the
                    // connection open for streaming; 7, 18 and 30 close it and return -40, -41 and
                    // -21, which fetchVideo shows as getdata.nochannel, getdata.exceedlink and
                    // getdata.usertimeout. Other values keep scanning later offsets.
                    if ((status = ByteUtil.readIntBigEndian(readBuffer, i + 4 + 4)) == 1) {
                        return 4;
                    }
                    if (status == 7) {
                        closeConnection();
                        return -40;
                    }
                    if (status == 18) {
                        closeConnection();
                        return -41;
                    }
                    if (status == 30) {
                        closeConnection();
                        return -21;
                    }
                }
            }
            // Failure paths that don't close the connection here are closed by fetchVideo's final
            // closeConnection.
            return -42;
        } catch (ConnectionNotFoundException ex) {
            return -4;
        } catch (SecurityException ex) {
            return -5;
        } catch (IllegalArgumentException ex) {
            return -6;
        } catch (NullPointerException ex) {
            return -7;
        } catch (IOException ex) {
            return -42;
        } catch (Exception ex) {
            return -42;
        }
    }

    // 创建请求报文： Send video request to the server
    private byte[] buildRequest(int userId, int channel) {
        // Same header fields as the handshake packet, but with length 40, command 0x30000 and the
        // added channel and session fields.
        VideoRequestPacket packet;
        (packet = new VideoRequestPacket()).length = 40;
        packet.reserved[2] = 0;
        packet.reserved[1] = 0;
        packet.reserved[0] = 0;
        packet.version = Byte.parseByte("90");
        packet.command = 0x30000;
        packet.deviceAddress[3] = 11;
        packet.deviceAddress[2] = 11;
        packet.deviceAddress[1] = 11;
        packet.deviceAddress[0] = 11;
        packet.sessionId = userId;
        packet.hardwareAddress[0] = 11;
        packet.hardwareAddress[1] = 11;
        packet.hardwareAddress[2] = 11;
        packet.hardwareAddress[3] = 11;
        packet.hardwareAddress[4] = 11;
        packet.hardwareAddress[5] = 11;
        packet.padding[1] = 0;
        packet.padding[0] = 0;
        packet.channel = channel;
        packet.session = 1;
        // Summed after every field is set, so edits go above this line.
        packet.checksum = PacketChecksum.sumFields(packet);
        return packet.toBytes();
    }

    //关闭与设备的连接
    public final void closeConnection() {
        // running is cleared before the streams close, so a receive loop that then fails with -9
        // is not reconnected by fetchVideo, and one still looping returns 6.
        this.running = false;
        try {
            if (this.input != null) {
                this.input.close();
                this.input = null;
            }
            if (this.output != null) {
                this.output.close();
                this.output = null;
            }
            if (this.socket == null) return;
            this.socket.close();
            this.socket = null;
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }
}
