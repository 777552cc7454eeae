package ZalroRio;

class SessionPacket
    extends pqa {
  jpb header = new jpb(160);
  isc digest = new isc();
  fwa options = new fwa();
  hbd credentials = new hbd();
  zn settings = new zn();
  zn payload = new zn();
  tbd extras = new tbd();
  yha tagA = new yha();
  yha tagB = new yha();
  yha tagC = new yha();

  public SessionPacket() {
    super();
    l = 48;
    tagA.b(161);
    tagB.b(162);
    tagC.b(163);
    tagA.b(false);
    tagB.b(false);
    tagC.b(false);
    header.a = new yfa();
  }

  @Override
  public void a(xad buf) throws ErrorCodeException {
    xad temp = new xad();
    if (header.p) {
      header.a(temp);
    }
    credentials.a(temp);
    options.a(temp);
    settings.a(temp);
    digest.a(temp);
    payload.a(temp);
    extras.a(temp);
    temp.l(l);
    // Tagged elements are written only when present
    if (tagA.b()) {
      tagA.b(161);
      tagA.a(temp);
    }
    if (tagB.b()) {
      tagB.b(162);
      tagB.a(temp);
    }
    if (tagC.b()) {
      tagC.b(163);
      tagC.a(temp);
    }
    buf.a(temp.J(), temp.G(), temp.H(), temp.I());
  }

  @Override
  public void b(xad buf) throws ErrorCodeException {
    xad temp = buf.o();
    d(temp);
    if (temp.x() == 160) {
      header.b(temp);
    }
    else {
      header.b(false);
    }
    credentials.b(temp);
    options.b(temp);
    settings.b(temp);
    digest.b(temp);
    payload.b(temp);
    extras.b(temp);
    if (temp.x() == 161) {
      tagA.b(true);
      tagA.b(temp);
    }
    if (temp.x() == 162) {
      tagB.b(true);
      tagB.b(temp);
    }
    if (temp.x() == 163) {
      tagC.b(true);
      tagC.b(temp);
    }
    temp.p();
  }
}
