package free.dragonball.goku.manga.dbzcharacters.ads;

/** Where on a screen a banner is shown. */
public enum AdPlacement {
	CONTENT
}
