package md.scanopolis.app.scan

/** Edge length of one voxel, in metres. */
const val VOXEL_M = 0.14f
