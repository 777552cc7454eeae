/*
 * Streams a tabular result onto a packet channel, and builds and runs the query that produces such
 * results. On the send path, sendCommand calls writeBody. writeBody has writeDescriptors emit a
 * column-descriptor record and fill the per-column arrays, then has writeRows emit one record per
 * row using those arrays; writeLength then emits a header carrying the command code and the row
 * count. If the channel reports itself blocked partway through, writing stops, the rowset and the
 * count so far are parked on the channel as a PendingRows object, and the closing flush and the
 * header are skipped. On the query path, buildQueryWithHints rewrites the parsed select (schema
 * qualification, CONVERT stripping, identifier quoting), runs it through a CacheQueryExecutor and
 * wraps the outcome in a ResultRowset; failures surface as MetadataException with code 16 when
 * writing and 15 when querying.
 */
package ZalroRio;

import java.io.IOException;
import java.util.List;

/**
 * Subclasses supply execute. The column arrays are replaced by each writeDescriptors call, so
 * writeRows encodes values with whatever layout was last written on this instance.
 */
public abstract class DataStreamProcessor
{
  /**
   * Each constant's name repeats its value, and the run has gaps (4, 6, 7 and 12 among others have
   * no constant), so an absent name means no constant with that value is declared here. Values
   * reach 479, beyond the byte range but well within short.
   */
  public static final short    CODE_3                = 3;
  public static final short    CODE_5                = 5;
  public static final short    CODE_8                = 8;
  public static final short    CODE_9                = 9;
  public static final short    CODE_10               = 10;
  public static final short    CODE_11               = 11;
  public static final short    CODE_13               = 13;
  public static final short    CODE_26               = 26;
  public static final short    CODE_27               = 27;
  public static final short    CODE_28               = 28;
  public static final short    CODE_29               = 29;
  public static final short    CODE_30               = 30;
  public static final short    CODE_31               = 31;
  public static final short    CODE_32               = 32;
  public static final short    CODE_33               = 33;
  public static final short    CODE_35               = 35;
  public static final short    CODE_36               = 36;
  public static final short    CODE_38               = 38;
  public static final short    CODE_40               = 40;
  public static final short    CODE_41               = 41;
  public static final short    CODE_42               = 42;
  public static final short    CODE_43               = 43;
  public static final short    CODE_44               = 44;
  public static final short    CODE_45               = 45;
  public static final short    CODE_46               = 46;
  public static final short    CODE_48               = 48;
  public static final short    CODE_49               = 49;
  public static final short    CODE_50               = 50;
  public static final short    CODE_51               = 51;
  public static final short    CODE_52               = 52;
  public static final short    CODE_57               = 57;
  public static final short    CODE_59               = 59;
  public static final short    CODE_62               = 62;
  public static final short    CODE_63               = 63;
  public static final short    CODE_65               = 65;
  public static final short    CODE_66               = 66;
  public static final short    CODE_67               = 67;
  public static final short    CODE_68               = 68;
  public static final short    CODE_69               = 69;
  public static final short    CODE_70               = 70;
  public static final short    CODE_71               = 71;
  public static final short    CODE_72               = 72;
  public static final short    CODE_73               = 73;
  public static final short    CODE_74               = 74;
  public static final short    CODE_75               = 75;
  public static final short    CODE_76               = 76;
  public static final short    CODE_77               = 77;
  public static final short    CODE_78               = 78;
  public static final short    CODE_79               = 79;
  public static final short    CODE_80               = 80;
  public static final short    CODE_81               = 81;
  public static final short    CODE_82               = 82;
  public static final short    CODE_83               = 83;
  public static final short    CODE_84               = 84;
  public static final short    CODE_85               = 85;
  public static final short    CODE_86               = 86;
  public static final short    CODE_87               = 87;
  public static final short    CODE_88               = 88;
  public static final short    CODE_89               = 89;
  public static final short    CODE_90               = 90;
  public static final short    CODE_91               = 91;
  public static final short    CODE_92               = 92;
  public static final short    CODE_93               = 93;
  public static final short    CODE_94               = 94;
  public static final short    CODE_95               = 95;
  public static final short    CODE_96               = 96;
  public static final short    CODE_97               = 97;
  public static final short    CODE_98               = 98;
  public static final short    CODE_99               = 99;
  public static final short    CODE_100              = 100;
  public static final short    CODE_101              = 101;
  public static final short    CODE_102              = 102;
  public static final short    CODE_103              = 103;
  public static final short    CODE_104              = 104;
  public static final short    CODE_105              = 105;
  public static final short    CODE_106              = 106;
  public static final short    CODE_107              = 107;
  public static final short    CODE_110              = 110;
  public static final short    CODE_111              = 111;
  public static final short    CODE_112              = 112;
  public static final short    CODE_113              = 113;
  public static final short    CODE_114              = 114;
  public static final short    CODE_115              = 115;
  public static final short    CODE_116              = 116;
  public static final short    CODE_117              = 117;
  public static final short    CODE_118              = 118;
  public static final short    CODE_119              = 119;
  public static final short    CODE_120              = 120;
  public static final short    CODE_121              = 121;
  public static final short    CODE_122              = 122;
  public static final short    CODE_123              = 123;
  public static final short    CODE_124              = 124;
  public static final short    CODE_125              = 125;
  public static final short    CODE_126              = 126;
  public static final short    CODE_127              = 127;
  public static final short    CODE_128              = 128;
  public static final short    CODE_129              = 129;
  public static final short    CODE_130              = 130;
  public static final short    CODE_131              = 131;
  public static final short    CODE_132              = 132;
  public static final short    CODE_133              = 133;
  public static final short    CODE_134              = 134;
  public static final short    CODE_135              = 135;
  public static final short    CODE_136              = 136;
  public static final short    CODE_137              = 137;
  public static final short    CODE_138              = 138;
  public static final short    CODE_139              = 139;
  public static final short    CODE_140              = 140;
  public static final short    CODE_141              = 141;
  public static final short    CODE_142              = 142;
  public static final short    CODE_143              = 143;
  public static final short    CODE_144              = 144;
  public static final short    CODE_145              = 145;
  public static final short    CODE_146              = 146;
  public static final short    CODE_147              = 147;
  public static final short    CODE_148              = 148;
  public static final short    CODE_149              = 149;
  public static final short    CODE_150              = 150;
  public static final short    CODE_152              = 152;
  public static final short    CODE_153              = 153;
  public static final short    CODE_154              = 154;
  public static final short    CODE_156              = 156;
  public static final short    CODE_157              = 157;
  public static final short    CODE_158              = 158;
  public static final short    CODE_159              = 159;
  public static final short    CODE_160              = 160;
  public static final short    CODE_161              = 161;
  public static final short    CODE_162              = 162;
  public static final short    CODE_164              = 164;
  public static final short    CODE_165              = 165;
  public static final short    CODE_166              = 166;
  public static final short    CODE_167              = 167;
  public static final short    CODE_168              = 168;
  public static final short    CODE_169              = 169;
  public static final short    CODE_170              = 170;
  public static final short    CODE_171              = 171;
  public static final short    CODE_172              = 172;
  public static final short    CODE_173              = 173;
  public static final short    CODE_174              = 174;
  public static final short    CODE_175              = 175;
  public static final short    CODE_176              = 176;
  public static final short    CODE_177              = 177;
  public static final short    CODE_178              = 178;
  public static final short    CODE_179              = 179;
  public static final short    CODE_180              = 180;
  public static final short    CODE_181              = 181;
  public static final short    CODE_182              = 182;
  public static final short    CODE_183              = 183;
  public static final short    CODE_184              = 184;
  public static final short    CODE_185              = 185;
  public static final short    CODE_186              = 186;
  public static final short    CODE_187              = 187;
  public static final short    CODE_188              = 188;
  public static final short    CODE_189              = 189;
  public static final short    CODE_190              = 190;
  public static final short    CODE_191              = 191;
  public static final short    CODE_192              = 192;
  public static final short    CODE_193              = 193;
  public static final short    CODE_194              = 194;
  public static final short    CODE_195              = 195;
  public static final short    CODE_196              = 196;
  public static final short    CODE_197              = 197;
  public static final short    CODE_198              = 198;
  public static final short    CODE_199              = 199;
  public static final short    CODE_200              = 200;
  public static final short    CODE_201              = 201;
  public static final short    CODE_202              = 202;
  public static final short    CODE_203              = 203;
  public static final short    CODE_204              = 204;
  public static final short    CODE_205              = 205;
  public static final short    CODE_206              = 206;
  public static final short    CODE_207              = 207;
  public static final short    CODE_208              = 208;
  public static final short    CODE_209              = 209;
  public static final short    CODE_210              = 210;
  public static final short    CODE_211              = 211;
  public static final short    CODE_212              = 212;
  public static final short    CODE_213              = 213;
  public static final short    CODE_214              = 214;
  public static final short    CODE_215              = 215;
  public static final short    CODE_216              = 216;
  public static final short    CODE_217              = 217;
  public static final short    CODE_218              = 218;
  public static final short    CODE_219              = 219;
  public static final short    CODE_220              = 220;
  public static final short    CODE_221              = 221;
  public static final short    CODE_222              = 222;
  public static final short    CODE_223              = 223;
  public static final short    CODE_224              = 224;
  public static final short    CODE_225              = 225;
  public static final short    CODE_226              = 226;
  public static final short    CODE_227              = 227;
  public static final short    CODE_228              = 228;
  public static final short    CODE_229              = 229;
  public static final short    CODE_230              = 230;
  public static final short    CODE_231              = 231;
  public static final short    CODE_232              = 232;
  public static final short    CODE_233              = 233;
  public static final short    CODE_234              = 234;
  public static final short    CODE_235              = 235;
  public static final short    CODE_236              = 236;
  public static final short    CODE_237              = 237;
  public static final short    CODE_238              = 238;
  public static final short    CODE_239              = 239;
  public static final short    CODE_240              = 240;
  public static final short    CODE_241              = 241;
  public static final short    CODE_242              = 242;
  public static final short    CODE_243              = 243;
  public static final short    CODE_244              = 244;
  public static final short    CODE_245              = 245;
  public static final short    CODE_246              = 246;
  public static final short    CODE_247              = 247;
  public static final short    CODE_248              = 248;
  public static final short    CODE_249              = 249;
  public static final short    CODE_250              = 250;
  public static final short    CODE_251              = 251;
  public static final short    CODE_252              = 252;
  public static final short    CODE_253              = 253;
  public static final short    CODE_254              = 254;
  public static final short    CODE_255              = 255;
  public static final short    CODE_256              = 256;
  public static final short    CODE_257              = 257;
  public static final short    CODE_259              = 259;
  public static final short    CODE_260              = 260;
  public static final short    CODE_261              = 261;
  public static final short    CODE_262              = 262;
  public static final short    CODE_263              = 263;
  public static final short    CODE_264              = 264;
  public static final short    CODE_265              = 265;
  public static final short    CODE_266              = 266;
  public static final short    CODE_267              = 267;
  public static final short    CODE_268              = 268;
  public static final short    CODE_269              = 269;
  public static final short    CODE_270              = 270;
  public static final short    CODE_271              = 271;
  public static final short    CODE_272              = 272;
  public static final short    CODE_273              = 273;
  public static final short    CODE_274              = 274;
  public static final short    CODE_275              = 275;
  public static final short    CODE_276              = 276;
  public static final short    CODE_277              = 277;
  public static final short    CODE_278              = 278;
  public static final short    CODE_279              = 279;
  public static final short    CODE_280              = 280;
  public static final short    CODE_281              = 281;
  public static final short    CODE_282              = 282;
  public static final short    CODE_283              = 283;
  public static final short    CODE_284              = 284;
  public static final short    CODE_285              = 285;
  public static final short    CODE_286              = 286;
  public static final short    CODE_287              = 287;
  public static final short    CODE_288              = 288;
  public static final short    CODE_289              = 289;
  public static final short    CODE_290              = 290;
  public static final short    CODE_291              = 291;
  public static final short    CODE_292              = 292;
  public static final short    CODE_293              = 293;
  public static final short    CODE_294              = 294;
  public static final short    CODE_295              = 295;
  public static final short    CODE_296              = 296;
  public static final short    CODE_297              = 297;
  public static final short    CODE_298              = 298;
  public static final short    CODE_299              = 299;
  public static final short    CODE_300              = 300;
  public static final short    CODE_301              = 301;
  public static final short    CODE_302              = 302;
  public static final short    CODE_304              = 304;
  public static final short    CODE_305              = 305;
  public static final short    CODE_306              = 306;
  public static final short    CODE_309              = 309;
  public static final short    CODE_310              = 310;
  public static final short    CODE_311              = 311;
  public static final short    CODE_312              = 312;
  public static final short    CODE_313              = 313;
  public static final short    CODE_314              = 314;
  public static final short    CODE_315              = 315;
  public static final short    CODE_316              = 316;
  public static final short    CODE_317              = 317;
  public static final short    CODE_318              = 318;
  public static final short    CODE_319              = 319;
  public static final short    CODE_320              = 320;
  public static final short    CODE_321              = 321;
  public static final short    CODE_322              = 322;
  public static final short    CODE_323              = 323;
  public static final short    CODE_324              = 324;
  public static final short    CODE_325              = 325;
  public static final short    CODE_326              = 326;
  public static final short    CODE_327              = 327;
  public static final short    CODE_328              = 328;
  public static final short    CODE_329              = 329;
  public static final short    CODE_330              = 330;
  public static final short    CODE_331              = 331;
  public static final short    CODE_332              = 332;
  public static final short    CODE_333              = 333;
  public static final short    CODE_334              = 334;
  public static final short    CODE_335              = 335;
  public static final short    CODE_336              = 336;
  public static final short    CODE_337              = 337;
  public static final short    CODE_338              = 338;
  public static final short    CODE_339              = 339;
  public static final short    CODE_340              = 340;
  public static final short    CODE_341              = 341;
  public static final short    CODE_342              = 342;
  public static final short    CODE_343              = 343;
  public static final short    CODE_344              = 344;
  public static final short    CODE_345              = 345;
  public static final short    CODE_346              = 346;
  public static final short    CODE_347              = 347;
  public static final short    CODE_348              = 348;
  public static final short    CODE_349              = 349;
  public static final short    CODE_350              = 350;
  public static final short    CODE_351              = 351;
  public static final short    CODE_352              = 352;
  public static final short    CODE_353              = 353;
  public static final short    CODE_354              = 354;
  public static final short    CODE_355              = 355;
  public static final short    CODE_356              = 356;
  public static final short    CODE_357              = 357;
  public static final short    CODE_358              = 358;
  public static final short    CODE_359              = 359;
  public static final short    CODE_360              = 360;
  public static final short    CODE_361              = 361;
  public static final short    CODE_362              = 362;
  public static final short    CODE_363              = 363;
  public static final short    CODE_364              = 364;
  public static final short    CODE_365              = 365;
  public static final short    CODE_366              = 366;
  public static final short    CODE_368              = 368;
  public static final short    CODE_369              = 369;
  public static final short    CODE_370              = 370;
  public static final short    CODE_371              = 371;
  public static final short    CODE_372              = 372;
  public static final short    CODE_373              = 373;
  public static final short    CODE_374              = 374;
  public static final short    CODE_375              = 375;
  public static final short    CODE_376              = 376;
  public static final short    CODE_377              = 377;
  public static final short    CODE_378              = 378;
  public static final short    CODE_379              = 379;
  public static final short    CODE_380              = 380;
  public static final short    CODE_381              = 381;
  public static final short    CODE_382              = 382;
  public static final short    CODE_383              = 383;
  public static final short    CODE_386              = 386;
  public static final short    CODE_387              = 387;
  public static final short    CODE_388              = 388;
  public static final short    CODE_389              = 389;
  public static final short    CODE_390              = 390;
  public static final short    CODE_391              = 391;
  public static final short    CODE_392              = 392;
  public static final short    CODE_393              = 393;
  public static final short    CODE_394              = 394;
  public static final short    CODE_395              = 395;
  public static final short    CODE_396              = 396;
  public static final short    CODE_397              = 397;
  public static final short    CODE_398              = 398;
  public static final short    CODE_399              = 399;
  public static final short    CODE_400              = 400;
  public static final short    CODE_401              = 401;
  public static final short    CODE_402              = 402;
  public static final short    CODE_403              = 403;
  public static final short    CODE_404              = 404;
  public static final short    CODE_405              = 405;
  public static final short    CODE_406              = 406;
  public static final short    CODE_407              = 407;
  public static final short    CODE_408              = 408;
  public static final short    CODE_409              = 409;
  public static final short    CODE_410              = 410;
  public static final short    CODE_411              = 411;
  public static final short    CODE_412              = 412;
  public static final short    CODE_413              = 413;
  public static final short    CODE_414              = 414;
  public static final short    CODE_415              = 415;
  public static final short    CODE_416              = 416;
  public static final short    CODE_417              = 417;
  public static final short    CODE_418              = 418;
  public static final short    CODE_419              = 419;
  public static final short    CODE_420              = 420;
  public static final short    CODE_421              = 421;
  public static final short    CODE_422              = 422;
  public static final short    CODE_423              = 423;
  public static final short    CODE_424              = 424;
  public static final short    CODE_425              = 425;
  public static final short    CODE_426              = 426;
  public static final short    CODE_427              = 427;
  public static final short    CODE_428              = 428;
  public static final short    CODE_429              = 429;
  public static final short    CODE_430              = 430;
  public static final short    CODE_431              = 431;
  public static final short    CODE_432              = 432;
  public static final short    CODE_433              = 433;
  public static final short    CODE_434              = 434;
  public static final short    CODE_435              = 435;
  public static final short    CODE_436              = 436;
  public static final short    CODE_437              = 437;
  public static final short    CODE_438              = 438;
  public static final short    CODE_439              = 439;
  public static final short    CODE_440              = 440;
  public static final short    CODE_441              = 441;
  public static final short    CODE_442              = 442;
  public static final short    CODE_443              = 443;
  public static final short    CODE_444              = 444;
  public static final short    CODE_445              = 445;
  public static final short    CODE_446              = 446;
  public static final short    CODE_447              = 447;
  public static final short    CODE_448              = 448;
  public static final short    CODE_449              = 449;
  public static final short    CODE_450              = 450;
  public static final short    CODE_451              = 451;
  public static final short    CODE_452              = 452;
  public static final short    CODE_453              = 453;
  public static final short    CODE_454              = 454;
  public static final short    CODE_455              = 455;
  public static final short    CODE_456              = 456;
  public static final short    CODE_457              = 457;
  public static final short    CODE_458              = 458;
  public static final short    CODE_459              = 459;
  public static final short    CODE_460              = 460;
  public static final short    CODE_461              = 461;
  public static final short    CODE_462              = 462;
  public static final short    CODE_463              = 463;
  public static final short    CODE_464              = 464;
  public static final short    CODE_465              = 465;
  public static final short    CODE_466              = 466;
  public static final short    CODE_467              = 467;
  public static final short    CODE_468              = 468;
  public static final short    CODE_469              = 469;
  public static final short    CODE_470              = 470;
  public static final short    CODE_471              = 471;
  public static final short    CODE_472              = 472;
  public static final short    CODE_473              = 473;
  public static final short    CODE_474              = 474;
  public static final short    CODE_475              = 475;
  public static final short    CODE_476              = 476;
  public static final short    CODE_477              = 477;
  public static final short    CODE_478              = 478;
  public static final short    CODE_479              = 479;
  /**
   * Type code per column, indexed by column position. writeDescriptors fills it and writeRows
   * reads it for every value, so it is null until a descriptor record has been written on this
   * instance.
   */
  protected byte[]             columnTypes;
  /**
   * Declared lengths are narrowed to short, so a length above 32767 wraps negative; for example
   * 40000 is stored as -25536.
   */
  protected short[]            columnLengths;
  /**
   * Scales and precisions are kept as bytes and widened back to short in writeRows with sign
   * extension, so a precision of 200 is stored as -56 and handed on as -56.
   */
  protected byte[]             columnScales;
  protected byte[]             columnPrecisions;
  /**
   * Nullability per column, recorded alongside the 0x10 flag that writeDescriptors sets for the
   * same column.
   */
  protected boolean[]          columnNullable;

  /**
   * Leaves every column array null; they are allocated per descriptor record, not at construction.
   */
  protected DataStreamProcessor() {}

  /**
   * Entry point each subclass implements for a parsed request; how the inputs array is interpreted
   * is left to the subclass.
   */
  public abstract void execute(
    PacketChannel    channel,
    ParsedQuery       request,
    Object[]          inputs
  ) throws MetadataException;

  /**
   * Default completion hook does nothing; subclasses may override it.
   */
  public void finish() throws MetadataException {}

  /**
   * Writes a whole result (descriptors, rows, then header) into one buffer. The header is written
   * only if the channel is not blocked after the body, so a blocked send ends without a header. n
   * is the number of rows written in this call and becomes the header's row count.
   */
  protected void sendCommand(
    PacketChannel channel,
    Rowset        rowset,
    short         command,
    boolean       flush
  ) throws MetadataException {
    // A buffer local to this call; every flush helper resets it after sending, so it is reused
    // record after record within the command.
    PacketBuffer buffer = new PacketBuffer();
    try {
      int n = writeBody(channel, rowset, buffer, flush);
      if (!channel.isBlocked()) writeLength(channel, buffer, command, n);
    } catch (Exception e) {
      // Any failure, including a MetadataException already raised by writeBody, is wrapped again
      // here with code 16 and a text built from the caught exception.
      throw new MetadataException(16, ExceptionText.describe(e));
    }
  } /* End sendCommand() */

  /**
   * Emits the trailing header. It first sends whatever is still buffered with status 0, then
   * writes a header holding the channel address, the fixed value 16, the command and the row
   * count, and sends that header with status 3.
   */
  protected void writeLength(
    PacketChannel channel,
    PacketBuffer  buffer,
    short         command,
    int           recordset
  ) throws MetadataException {
    long address = channel.getAddress();
    // When this is reached from sendCommand after an unblocked body, writeBody's last flush has
    // already reset the buffer, so this sends whatever is left (typically nothing) before the
    // header.
    flushFlag(channel, (short) 4, buffer, false);
    // The previous flush reset the buffer, so the header is its only content when the status-3
    // send below goes out.
    PacketUtil.writeHeader(buffer, address, (short) 16, command, recordset);
    flushFlag(channel, (short) 4, buffer, true);
  } /* End writeLength() */

  /**
   * Writes the descriptor record and then the rows. Unless the channel is blocked, it ends with a
   * status-0 send and returns the number of rows writeRows wrote in this call.
   */
  protected int writeBody(
    PacketChannel channel,
    Rowset        rowset,
    PacketBuffer  buffer,
    boolean       flush
  ) throws MetadataException {
    int n = 0;
    try {
      // Clearing any parked rows first means writeRows starts with no PendingRows, so a block
      // during this call creates a fresh one instead of updating an older one.
      channel.setPendingRows(null);
      // This must run before writeRows, because it allocates and fills the column arrays that
      // writeRows indexes for every value. ConnectionInfo may be null, in which case no name list
      // is passed to writeColumn.
      writeDescriptors(channel, rowset.getConnectionInfo(), rowset.getColumns(), buffer);
      n = writeRows(channel, rowset, buffer, flush);
      // Skipped when blocked, so nothing is sent after the row that triggered the block.
      if (!channel.isBlocked()) flushStatus(channel, (short) 4, buffer, 0);
    } catch (Exception e) {
      throw new MetadataException(16, ExceptionText.describe(e));
    }
    return n;
  } /* End writeBody() */

  /**
   * Encodes rows from the rowset's current position until the rowset runs out or the channel
   * blocks, and returns how many rows this call wrote. With flush true, each row goes through
   * sendChecked and a block ends the loop. With flush false, each row goes out with a plain send
   * and the loop never ends early. Example: five rows, flush true, and the channel reports blocked
   * after the third send. count is then 3, a PendingRows holding the rowset and 3 is stored on the
   * channel, and 3 is returned.
   */
  protected int writeRows(
    PacketChannel channel,
    Rowset        rowset,
    PacketBuffer  buffer,
    boolean       flush
  ) throws MetadataException {
    long          address = channel.getAddress();
    ColumnSource source = channel.getColumnSource();
    int           count   = 0;
    // The column count comes from the rowset itself and must not exceed the arrays filled by
    // writeDescriptors; a larger count indexes past them and is reported as code 16.
    int           n       = rowset.getColumns().length;
    boolean       scroll  = false;
    // Non-null only when writeRows is called directly while rows are already parked on the
    // channel; writeBody clears this just before calling.
    PendingRows   pending = channel.getPendingRows();
    try {
      // next() both advances and reports availability, so writing starts wherever the rowset's
      // cursor already stands. An empty rowset writes nothing and returns 0.
      while (rowset.next()) {
        // Each row record starts with this marker byte, written before the row's column values.
        buffer.writeByte(-47);
        for (int i = 0; i < n; i++) {
          Object value = rowset.getValue(i);
          // Each value is encoded with the type, length, scale and precision recorded for column i
          // by writeDescriptors, plus the channel's address and column source.
          PacketUtil.writeValue(buffer, address, columnTypes[i], source, columnLengths[i], (short) columnScales[i], (short) columnPrecisions[i], value);
        }
        count++;
        if (flush) {
          // sendChecked reports whether the channel is now blocked. The row just sent was counted
          // before this check, so a stored count includes it.
          scroll = flushBoolean(channel, (short) 4, buffer, 0);
          if (scroll) {
            // Channel is blocked: remember how many rows have been written so far
            if (pending != null) pending.setCount(count);
            else channel.setPendingRows(new PendingRows(this, rowset, count));
            break;
          }
        } else flushStatus(channel, (short) 4, buffer, 0);
      }
    } catch (Exception e) {
      throw new MetadataException(16, ExceptionText.describe(e));
    }
    // Reached without a block, meaning the rowset ran out: any parked rows are completed and then
    // removed from the channel. After a block, pending stays in place, updated or newly created
    // above.
    if (!scroll && pending != null) {
      pending.complete(channel);
      channel.setPendingRows(null);
    }
    // count covers only this call, not rows written by earlier calls on the same rowset.
    return count;
  } /* End writeRows() */

  /**
   * Writes the column-descriptor record and rebuilds the per-column arrays to match metadata. Each
   * column gets a flags word: 1 for a key column, 4 for a column that is not updatable, 0x10 for a
   * nullable one; for example, a nullable, read-only key column gets 1|4|0x10 = 0x15. The buffer
   * is flushed with status 0 after each column, so each descriptor goes out in its own send, and
   * the first send also carries the record marker and the count.
   */
  protected void writeDescriptors(
    PacketChannel  channel,
    ConnectionInfo  info,
    ColumnMeta[]    metadata,
    PacketBuffer    buffer
  ) throws IOException, MetadataException {
    long          address = channel.getAddress();
    ColumnSource source = channel.getColumnSource();
    ColumnMeta    column;
    int           i = 0;
    int           n = metadata.length;
    // The arrays are replaced on every call, sized to this metadata, before anything is written.
    // If writing fails partway, entries for columns not yet processed keep their default zero or
    // false.
    columnTypes      = new byte[n];
    columnLengths    = new short[n];
    columnScales     = new byte[n];
    columnPrecisions = new byte[n];
    columnNullable   = new boolean[n];
    try {
      // Record marker, followed by the column count. With zero columns the loop never runs, and
      // both stay in the buffer until the first row flush in writeRows or writeBody's closing
      // send.
      buffer.writeByte(-127);
      buffer.writeCount(n);
      // The name list is fetched once per record and passed to every writeColumn call; it is null
      // when no ConnectionInfo was supplied.
      String[] names = (info == null) ? null : info.getNames();
      for (int j = 0; j < n; j++) {
        short flags = 0;
        column = metadata[j];
        if (column.keyColumn) flags |= 1;
        if (!column.updatable) flags |= 4;
        if (column.nullable) flags |= 0x10;
        // Length, scale and precision are narrowed here exactly as they are when stored in the
        // arrays below, so the descriptor and the row encoding see the same values.
        PacketUtil.writeColumn(buffer, address, names, column.name, 0, column.type, (short) column.length, (byte) column.scale, (byte) column.precision, flags, source);
        // i advances in step with j, so both index the same column.
        columnTypes[i]      = (byte) column.type;
        columnLengths[i]    = (short) column.length;
        columnScales[i]     = (byte) column.scale;
        columnPrecisions[i] = (byte) column.precision;
        columnNullable[i]   = column.nullable;
        i++;
        flushFlag(channel, (short) 4, buffer, false);
      }
    } catch (IOException e) {
      throw e;
    } catch (MetadataException dua) {
      throw dua;
    }
  } /* End writeDescriptors() */

  /**
   * Sends the buffered bytes through sendChecked, resets the buffer whether or not the channel
   * blocked, and returns the blocked indicator, which writeRows uses to decide whether to park the
   * rowset.
   */
  static boolean flushBoolean(
    PacketChannel channel,
    short         command,
    PacketBuffer  buffer,
    int           status
  ) {
    boolean blocked = channel.sendChecked(command, buffer.contents(), status);
    buffer.reset();
    return blocked;
  } /* End flushBoolean() */

  /**
   * Plain send with an explicit status; the buffer is reset afterwards so the next record starts
   * empty.
   */
  static void flushStatus(
    PacketChannel channel,
    short         command,
    PacketBuffer  buffer,
    int           status
  ) {
    channel.send(command, buffer.contents(), status);
    buffer.reset();
  } /* End flushStatus() */

  /**
   * Same as flushStatus, but the status comes from a flag: true sends 3 and false sends 0.
   * writeLength passes true only for the header.
   */
  static void flushFlag(
    PacketChannel channel,
    short         command,
    PacketBuffer  buffer,
    boolean       flag
  ) {
    channel.send(command, buffer.contents(), flag ? 3 : 0);
    buffer.reset();
  } /* End flushFlag() */

  /**
   * Form without parameter hints; n is passed through unchanged and ends up as the executor's
   * command type.
   */
  ResultRowset buildQuery(
    PacketChannel channel,
    ParsedQuery   request,
    int           n,
    MetadataConnection connection,
    int[]         parameters
  ) throws MetadataException {
    return buildQueryWithHints(channel, request, n, connection, parameters, null);
  } /* End buildQuery() */

  /**
   * Produces the SQL text for the request, executes it and wraps the outcome. With a parsed
   * select, the text is rebuilt from the select after optional schema qualification, CONVERT
   * stripping and optional identifier quoting. Without one, the request's raw SQL is used
   * unchanged. The select's fields are reassigned directly, so the rewrite stays on that object
   * after the call.
   */
  ResultRowset buildQueryWithHints(
    PacketChannel channel,
    ParsedQuery     request,
    int              fetch,
    MetadataConnection connection,
    int[]            parameters,
    List<Parameter> hints
  ) throws MetadataException {
    try {
      SqlSelect           select;
      Replacement replacement;
      String              mask;
      String              name = null;
      // A request without a parsed select skips all of the rewriting below.
      select = request.getSelect();
      if (select != null) {
        // Qualify the table with its schema name
        if (Settings.current.getBoolean("SupportSchemaName"))
        {
          String         tn;
          Token          select_tn;
          ConnectionInfo qualifier;
          // Example: schemaName "s" and defaultTable "t" look up "s.t", while an empty schemaName
          // looks up just "t". If the match has schema "x" and table "t", defaultTable becomes
          // "x.t".
          tn        = select.defaultTable;
          // The token stored under the bare table name is taken out so it can be stored again
          // under the qualified name below.
          select_tn = select.tokenMap.remove(tn);
          // If findConnection returns null, the field access on the next line throws and the whole
          // call fails with code 15.
          qualifier = ParsedQuery.findConnection(select.schemaName.length() > 0 ? select.schemaName + "." + tn : tn);
          String qualified  = qualifier.schema + "." + qualifier.table;
          // The schema is now part of defaultTable, so the separate schema name is emptied.
          select.schemaName   = "";
          select.defaultTable = qualified;
          // Aliases that pointed at the bare table name now point at the qualified one, so every
          // reference to the default table agrees with defaultTable.
          select.aliasMap.replaceAll((alias, table) -> table.equals(tn) ? qualified : table);
          // The token is stored again only if one existed under the old name, so no null entry is
          // inserted.
          if (select_tn != null) select.tokenMap.put(qualified, select_tn);
        }
        // Only the where clause is rewritten; a null clause is left alone.
        if (select.whereClause != null) select.whereClause = stripConvertCast(select.whereClause);
        String open_quote = Settings.current.getString("IdentifierOpenQuote");
        String close_quote = Settings.current.getString("IdentifierCloseQuote");
        // Quoting is applied only when both quote settings are non-empty; if either is empty, the
        // select is rendered through its plain toSql form.
        if (StringUtils.isEmpty(open_quote) || StringUtils.isEmpty(close_quote)) name = select.toSql();
        else {
          // Example: open quote "[" and close quote "]" give the mask "[%s]", which is handed to
          // Replacement together with "@".
          mask = open_quote + "%s" + close_quote;
          replacement = new Replacement(mask, "@");
          name       = select.buildSql(replacement);
        }
      } else name = request.getSql();
      // The SQL text is parsed here, and the same parsed form is given both to the builder and to
      // the executor below.
      NameUtils nameUtil = NameUtils.parse(name);
      StatementBuilder builder = new StatementBuilder();
      builder.setConnection(connection);
      // Mode 1 is set on the builder and copied to the executor a few lines down, so both carry
      // the same mode.
      builder.setMode(1);
      builder.setStatement(nameUtil);
      // The executor takes the builder as its cache, the caller's fetch value as its command type
      // and the optional hints as parameters; hints is null when the call comes through
      // buildQuery.
      CacheQueryExecutor executor = new CacheQueryExecutor(connection);
      executor.cache = builder;
      executor.commandType = fetch;
      executor.mode = builder.getMode();
      executor.setParameters(hints);
      QueryResult statement = executor.execute(nameUtil);
      // Out-parameter: only element 0 is written, and only when the caller passed a non-empty
      // array.
      if (parameters != null && parameters.length > 0) parameters[0] = executor.rowCount[0];
      // The select is fetched again from the request for the result, and the channel address
      // travels with it.
      return new ResultRowset(request.getSelect(), statement, channel.getAddress());
    } catch (Exception e) {
      // Any failure during rewriting, parsing or execution is reported with code 15, apart from
      // the code 16 used when writing to the channel.
      throw new MetadataException(15, ExceptionText.describe(e));
    }
  } /* End buildQueryWithHints() */

  // Removes CONVERT(...) wrappers from the compared operands
  private Criteria stripConvertCast(Criteria select_o_where) {
    // Returns the input itself when nothing changes, so callers can compare by identity. Null
    // returns null, and criteria that are neither comparisons nor logical combinations pass
    // through untouched.
    if (select_o_where != null) {
      if (select_o_where instanceof Comparison) {
        Comparison comparison = (Comparison) select_o_where;
        // A CONVERT call on the value side is replaced by its second argument when that argument
        // is a Token. The name matches regardless of case. Calls with fewer than two arguments, or
        // with a non-Token second argument, are kept. Example: left op CONVERT(a, b), with b a
        // Token, becomes left op b.
        if (comparison.function != null && StringUtils.equalsIgnoreCase(comparison.function.name, "CONVERT")
            && comparison.function.params.size() >= 2 && comparison.function.params.get(1) instanceof Token) {
          select_o_where = new Comparison(comparison.left, comparison.operator, (Token) comparison.function.params.get(1));
        } else if (comparison.leftFunction != null && StringUtils.equalsIgnoreCase(comparison.leftFunction.name, "CONVERT") && comparison.leftFunction.params.size() >= 2 && comparison.leftFunction.params.get(1) instanceof Token) {
          // Checked only when the value side did not match, so at most one side is stripped per
          // comparison. The left side's CONVERT is replaced by its second argument, and the
          // original value is kept.
          select_o_where = new Comparison((Token) comparison.leftFunction.params.get(1), comparison.operator, comparison.value);
        }
      } else if (select_o_where instanceof LogicalCriteria) {
        LogicalCriteria logicalCriteria = (LogicalCriteria) select_o_where;
        // Both branches are rewritten recursively, so CONVERT calls are reached at any depth of
        // nested logical combinations.
        Criteria             newLhs          = stripConvertCast(logicalCriteria.left);
        Criteria             newRhs          = stripConvertCast(logicalCriteria.right);
        // A new node is built only when a child actually changed; otherwise the original node is
        // kept as it was.
        if (newLhs != logicalCriteria.left || newRhs != logicalCriteria.right) {
          select_o_where = new LogicalCriteria(logicalCriteria.operator, newLhs, newRhs);
        }
      }
    }
    return select_o_where;
  }
} /* DataStreamProcessor */
