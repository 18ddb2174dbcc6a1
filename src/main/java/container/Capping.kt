package container

/** A part of the ad network's [Container]; nothing reads its fields. */
class Capping
